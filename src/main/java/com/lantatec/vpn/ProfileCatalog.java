/*
 * Keeps the connection list, the selected id, pending data and account data in one schema-2 JSON
 * object that callers persist via document(). The constructor copies a schema-2 document. Any
 * other non-null object is wrapped into a new document: as pending if it has "pending_code",
 * otherwise as the only profile. Mutators change root in place.
 */
package com.lantatec.vpn;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 连接列表、pending 与账户信息保存在同一份 JSON 文档中。 */
public final class ProfileCatalog {
    private final JSONObject root;
    public ProfileCatalog(JSONObject saved) throws Exception {
        if (saved != null && saved.optInt("schema") == 2) root = new JSONObject(saved.toString());
        else { root = new JSONObject().put("schema",2).put("profiles",new JSONArray()); if(saved!=null){ if(saved.has("pending_code")) root.put("pending",saved); else add(saved); } }
    }
    public JSONObject document() { return root; }
    public JSONArray profiles() { return root.optJSONArray("profiles"); }
    /**
     * Returns null when "selected" is missing or matches no profile id.
     */
    public JSONObject selected() { String id=root.optString("selected"); for(int i=0;i<profiles().length();i++){ JSONObject p=profiles().optJSONObject(i); if(p!=null&&id.equals(p.optString("id")))return p;} return null; }
    public void select(String id) throws Exception { for(int i=0;i<profiles().length();i++) if(id.equals(profiles().getJSONObject(i).optString("id"))){root.put("selected",id);return;} throw new IllegalArgumentException("连接不存在"); }
    /**
     * Copies p, overwrites any id with a new random UUID, and selects the copy.
     */
    public void add(JSONObject p) throws Exception { JSONObject copy=new JSONObject(p.toString()); copy.put("id",UUID.randomUUID().toString()); profiles().put(copy); root.put("selected",copy.getString("id")); }
    /**
     * Stores a copy of p at the position with the matching id; p must carry an "id".
     */
    public void update(JSONObject p) throws Exception { String id=p.getString("id"); for(int i=0;i<profiles().length();i++) if(id.equals(profiles().getJSONObject(i).optString("id"))){profiles().put(i,new JSONObject(p.toString()));return;} throw new IllegalArgumentException("连接不存在"); }
    /**
     * The selection always moves to the first remaining profile, or to "" when none remain, even
     * if the old id matched nothing.
     */
    public void deleteSelected() throws Exception { String id=root.optString("selected"); for(int i=0;i<profiles().length();i++) if(id.equals(profiles().getJSONObject(i).optString("id"))){profiles().remove(i);break;} root.put("selected", profiles().length()>0?profiles().getJSONObject(0).getString("id"):""); }
    public JSONObject pending() { return root.optJSONObject("pending"); }
    public JSONObject account() { return root.optJSONObject("account"); }
    /**
     * Passing null removes the key.
     */
    public void account(JSONObject a) throws Exception { if(a==null)root.remove("account");else root.put("account",a); }
    public void pending(JSONObject p) throws Exception { if(p==null)root.remove("pending");else root.put("pending",p); }
}
