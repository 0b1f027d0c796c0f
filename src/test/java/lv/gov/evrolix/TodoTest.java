/*
 * Tests the travel plan: its 8 built-in items, whose done flags are stored as a JSON array under
 * "inAppTodos", and the user's own items, stored as a JSON array of title and done under "mytodo"
 * and listed after the built-in ones. Editing, deleting and clearing are checked both in the list
 * count and in the stored preferences.
 */
package lv.gov.evrolix;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

/** The travel plan. */
public class TodoTest extends AppCase {

    /**
     * Reads the done flag of the built-in item at this index from the stored JSON array.
     */
    boolean storedDone(int index) throws Exception {
        return new JSONArray(prefs().getString("inAppTodos", null)).getJSONObject(index).getBoolean("done");
    }

    String ownTitles() {
        return prefs().getString("mytodo", null);
    }

    /**
     * Builds the row view for the position from the adapter and clicks its edit button, then lets
     * the main looper run the resulting work.
     */
    void edit(int pos) {
        ListView list = list();
        list.getAdapter().getView(pos, null, list).findViewById(R.id.edit).performClick();
        idle();
    }

    void save(String title) {
        ((TextView) view(R.id.todo_title)).setText(title);
        tap(R.id.todo_save);
    }

    @Test
    public void travelPlanTogglesAddsEditsDeletesClearsAndLinks() throws Exception {
        startRefreshed();
        tap(R.id.dash_travel_plan);
        assertEquals(8, list().getAdapter().getCount());

        // a tap toggles done and stores it
        list().performItemClick(null, 0, 0);
        assertTrue(storedDone(0));

        // own items: add two, edit the first, delete it
        tap(R.id.addTodo);
        save("Paņemt lādētāju");
        tap(R.id.addTodo);
        save("Samainīt naudu");
        // 8 built-in plus 2 own items gives 10, and position 8 is the first own item.
        assertEquals(10, list().getAdapter().getCount());
        edit(8);
        assertEquals("Paņemt lādētāju", text(R.id.todo_title));
        save("Paņemt pasi");
        assertEquals("[{\"title\":\"Paņemt pasi\",\"done\":false},{\"title\":\"Samainīt naudu\",\"done\":false}]", ownTitles());
        edit(8);
        tap(R.id.todo_delete);
        assertEquals(9, list().getAdapter().getCount());
        assertEquals("[{\"title\":\"Samainīt naudu\",\"done\":false}]", ownTitles());

        // "clear" unchecks all
        tap(R.id.clear);
        assertFalse(storedDone(0));
        assertEquals(9, list().getAdapter().getCount());

        // "?" opens the linked list, or the consular register for linkId 0
        edit(0);
        assertEquals("Pase", text(R.id.actionbar_title));
        back();
        edit(4);
        assertTrue(screen() instanceof ConsularRegister);
    }
}
