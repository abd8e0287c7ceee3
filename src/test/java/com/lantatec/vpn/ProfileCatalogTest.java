/*
 * Checks how ProfileCatalog migrates, edits and deletes profiles, reading results through
 * selected(), profiles(), pending() and the JSON from document(). An old object holding one
 * profile, or one holding only pending_code, comes out as schema 2. Adding a profile gives it a
 * fresh id and selects it. select and update reject unknown ids. Deleting the selected profile
 * moves the selection to the one left, then to an empty string.
 */
package com.lantatec.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileCatalogTest {
    @Test public void schemaOneProfileAndPendingMigrate() throws Exception {
        ProfileCatalog profile = new ProfileCatalog(new JSONObject().put("name", "Home").put("id", "old"));
        assertEquals(2, profile.document().getInt("schema"));
        assertEquals("Home", profile.selected().getString("name"));
        // The migrated profile keeps its name but not its id "old", so migration issues a new id.
        assertNotEquals("old", profile.selected().getString("id"));
        ProfileCatalog pending = new ProfileCatalog(new JSONObject().put("pending_code", "123"));
        assertEquals("123", pending.pending().getString("pending_code"));
        assertEquals(0, pending.profiles().length());
        assertNull(pending.selected());
    }

    @Test public void addSelectUpdateAndDeleteSelected() throws Exception {
        JSONObject saved = new JSONObject(new ProfileCatalog(null).document().toString());
        ProfileCatalog catalog = new ProfileCatalog(saved);
        JSONObject home = new JSONObject().put("name", "Home").put("id", "taken");
        catalog.add(home);
        String homeId = catalog.selected().getString("id");
        // Adding the same object twice still gives two profiles with different ids, and the second
        // becomes selected.
        catalog.add(home);
        String officeId = catalog.selected().getString("id");
        assertNotEquals(homeId, officeId);
        // add leaves the id on the caller's object as "taken".
        assertEquals("taken", home.getString("id"));
        assertEquals(0, saved.getJSONArray("profiles").length());

        catalog.update(new JSONObject().put("id", homeId).put("name", "Office"));
        catalog.select(homeId);
        assertEquals("Office", catalog.selected().getString("name"));
        assertThrows(IllegalArgumentException.class, () -> catalog.select("missing"));
        assertThrows(IllegalArgumentException.class, () -> catalog.update(new JSONObject().put("id", "missing")));

        catalog.deleteSelected();
        // Deleting homeId hands the selection to the one remaining profile.
        assertEquals(officeId, catalog.document().getString("selected"));
        catalog.deleteSelected();
        // With no profiles left, "selected" holds an empty string and selected() returns null.
        assertEquals("", catalog.document().getString("selected"));
        assertNull(catalog.selected());
    }
}
