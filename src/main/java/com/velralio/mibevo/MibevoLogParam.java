/*
 * Immutable log settings handed to MibevoJniWrapper.construct: the constructor runs each argument
 * through a Validator check before storing it, and getLevel turns the enum level into an int.
 * equals and hashCode both cover all four fields, so instances built from equal arguments compare
 * equal and hash alike.
 */
package com.velralio.mibevo;

import com.velralio.util.Validator;
import com.velralio.vc.Conference;

public class MibevoLogParam {

    private final String path;
    private final int size;
    private final String prefix;
    private final Conference.VideoConferenceLogLevel level;

    public MibevoLogParam(String path, int size, String prefix, Conference.VideoConferenceLogLevel level) {
        Validator.validateEmptyArgument("logPath", path);
        Validator.validateArgumentRange("size", size, 1);
        Validator.validateEmptyArgument("logPrefix", prefix);
        Validator.validateNullArgument("level", level);
        this.path = path;
        this.size = size;
        this.prefix = prefix;
        this.level = level;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Uses ordinal, so the int depends on declaration order in VideoConferenceLogLevel: the first
     * constant gives 0 and the second 1, and reordering the constants changes every value passed
     * on.
     */
    public int getLevel() {
        return level.ordinal();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MibevoLogParam)) {
            return false;
        }

        MibevoLogParam that = (MibevoLogParam) o;

        if (size != that.size) {
            return false;
        }
        if (!path.equals(that.path)) {
            return false;
        }
        if (!prefix.equals(that.prefix)) {
            return false;
        }
        // Enum constants are singletons, so == is enough here.
        return level == that.level;

    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        // A fold with multiplier 31 over the same fields that equals compares, which keeps the two
        // consistent.
        result = 31 * result + size;
        result = 31 * result + prefix.hashCode();
        result = 31 * result + level.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MibevoLog{"
                + "path='" + path + '\''
                + ", size=" + size
                + ", prefix='" + prefix + '\''
                + ", level=" + level
                + '}';
    }
}
