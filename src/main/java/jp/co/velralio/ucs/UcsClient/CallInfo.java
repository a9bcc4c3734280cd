/*
 * An immutable pair of a peer CID and a call time in epoch milliseconds; it forms one history row,
 * and equality and hashing use both fields.
 */
package jp.co.velralio.ucs.UcsClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallInfo {
  public final String cid;
  public final long time;

  public CallInfo(String cid, long time) {
    this.cid = cid;
    this.time = time;
  }

  public String getCid() {
    return this.cid;
  }

  public long getTime() {
    return this.time;
  }

  public String getDateString() {
    // A new formatter is built on every call and uses the default time zone; for example, time 0
    // in a UTC zone gives 1970/01/01 00:00:00.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    return sdf.format(new Date(this.time));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CallInfo that = (CallInfo) o;

    if (time != that.time) return false;
    return cid.equals(that.cid);

  }

  @Override
  public int hashCode() {
    int result = cid.hashCode();
    // Folds the 64-bit time into an int by XORing its high and low halves.
    result = 31 * result + (int) (time ^ (time >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "AudienceInfo{" +
            "cid='" + cid + '\'' +
            ", time=" + time +
            '}';
  }
}
