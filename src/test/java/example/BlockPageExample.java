/*
 * Starts BlockActivity once, with every intent extra read from a system property that has a
 * default, so the example runs without any options. It dumps the visible text of the view tree
 * depth first. If a message is given, it types it into the release-request field and clicks the
 * button. It then waits until the button leaves the view tree and dumps the texts again.
 */
package example;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.core.AppPreferences;
import jp.co.obranix.consumer.ifilter.blocker.BlockActivity;
import jp.co.obranix.consumer.ifilter.mb.R;
import testing.AppTestCase;

/**
 * The README's start: Robolectric plays Android and launches the block page from an intent built
 * from the settings AppId, Type, Name and Category (e.g. 3,12), against the stub server started on
 * this machine, and prints the page's visible texts. With Message (and the manager account ARID)
 * it presses the release-request button and prints the page that follows.
 */
public class BlockPageExample extends AppTestCase {

    @Test
    public void showBlockPage() throws InterruptedException {
        // Category is a comma-separated list turned into the int array extra: "3,12" gives {3,
        // 12}, and a non-numeric entry throws NumberFormatException.
        int[] categories = Arrays.stream(System.getProperty("Category", "3").split(",")).mapToInt(Integer::parseInt).toArray();
        // The defaults are AppId com.example.game, Type 3, Name Game and Category {3}.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockActivity.class)
                .putExtra("AppId", System.getProperty("AppId", "com.example.game"))
                .putExtra("Type", Integer.getInteger("Type", 3))
                .putExtra("Name", System.getProperty("Name", "Game"))
                .putExtra("Category", categories);
        // Without an ARID property an empty ARID is stored, and BlockActivityTest then sees a
        // no-registered-manager toast when a request is sent.
        AppPreferences.prefs.putString("ARID", System.getProperty("ARID", ""));
        BlockActivity page = Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
        System.out.println("== block page");
        print(page.getWindow().getDecorView());

        String message = System.getProperty("Message");
        if (message != null) {
            ((TextView) page.findViewById(R.id.editText_block_off_request)).setText(message);
            page.findViewById(R.id.button_block_off_request).performClick();
            // The request completes asynchronously; the page counts as done once the button is
            // gone from the view tree.
            waitFor(() -> page.findViewById(R.id.button_block_off_request) == null);
            System.out.println("== after the release request");
            print(page.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Only shown TextViews with text are printed, and buttons and edit fields count as
        // TextViews too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Walks the children in order, depth first, so texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
