/*
 * Wraps a JSON body as a message and defines equality on its content rather than on the JSONObject
 * instance. equals and hashCode both first turn the body into plain collections through
 * convertJsonElement. Objects become HashMaps and arrays become HashSets, recursively, so two
 * bodies are equal when their keys match and their arrays hold the same distinct elements in any
 * order. Both methods also fold in the parent class's equality and hash.
 */
package com.velralio.vc;

import com.velralio.util.Validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Message} の代表的な実装です。<br/>
 * 内容やクライアントが{@link JSONObject}の場合に利用します。<br/>
 * なお、クライアントに同値性判定をしてほしい場合（同内容を重複排除などする）は{@link Message#getBody}の戻り値が{@link JSONObject}となることに加えて、{@link SimpleMessage}である必要があります。
 *
 */
public final class SimpleMessage extends AbstractMessage {

    private final JSONObject body;

    /**
     * メッセージをインスタンス化します。
     * 
     * @param friendId 受信したのであれば送信者IDという具合にメッセージの想定相手IDを設定してください。nullを設定しても問題はありません。
     * @param body メッセージ内容
     */
    public SimpleMessage(String friendId, final JSONObject body) {
        super(friendId);

        // The body is checked before it is stored, and the reference is kept as given, so later
        // changes to that JSONObject change equality and hash.
        Validator.validateNullArgument("body", body);

        this.body = body;
    }

    @Override
    public JSONObject getBody() {
        return body;
    }

    /**
     * メッセージの内容が equals で true になるかで等価の判定をします。
     * メッセージの型を判定し、型が同じであればメッセージの内容を比較します。インスタンスの型が異なる場合は false を返します。メッセージの内容は {@link Map}、{@link Set} に変換して比較します。
     * 
     * @param o 判定するオブジェクト
     * @return 同値である場合は true
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleMessage)) return false;
        if (!super.equals(o)) return false;

        SimpleMessage message = (SimpleMessage) o;
        try {
            Object localBody = convertJsonElement(body);
            Object remoteBody = convertJsonElement(message.body);
            return localBody.equals(remoteBody);
        } catch (JSONException e) {
            // A body that fails to convert is treated as unequal to any other message.
            return false;
        }
    }

    /**
     * メッセージの内容を {@link Map}、{@link Set}、または {@link String} に変換し、そのメッセージの内容の {@link Map#hashCode} を返します。
     * 
     * @return メッセージの内容のハッシュコード
     */
    @Override
    public int hashCode() {
        int bodyHash;
        try {
            bodyHash = convertJsonElement(body).hashCode();
        } catch (JSONException e) {
            // A conversion failure contributes 0, so hashing never throws.
            bodyHash = 0;
        }
        // Parent hash times 31 plus body hash, e.g. 2*31+5 = 67.
        return super.hashCode() * 0x1f + bodyHash;
    }

    private static Object convertJsonElement(Object element) throws JSONException {

        if (element instanceof JSONObject) {
            JSONObject obj = (JSONObject) element;
            Iterator<String> keys = obj.keys();
            Map<String, Object> result = new HashMap<String, Object>();

            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, convertJsonElement(obj.get(key)));
            }

            return result;

        } else if (element instanceof JSONArray) {
            JSONArray arr = (JSONArray) element;
            // Arrays become sets, so order and duplicates are ignored: [1,2,2] and [2,1] convert
            // to the same set.
            Set<Object> result = new HashSet<Object>();
            for (int i = 0; i < arr.length(); i++) {
                result.add(convertJsonElement(arr.get(i)));
            }
            return result;
        }
            
        // Leaf values are returned unchanged and later compared with their own equals, so an
        // Integer 1 and a Double 1.0 do not match.
        return element;
    }
}
