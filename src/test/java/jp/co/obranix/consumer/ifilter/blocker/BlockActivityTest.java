package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.obranix.consumer.ifilter.mb.R;
import testing.AppTestCase;

import static org.junit.Assert.assertEquals;

public class BlockActivityTest extends AppTestCase {

    private BlockActivity start(int type, int... categories) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockActivity.class)
                .putExtra("AppId", "com.example.game").putExtra("Type", type)
                .putExtra("Name", "Game").putExtra("Category", categories);
        return Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
    }

    @Test
    public void categoryReason() {
        BlockActivity activity = start(3, 3, 12);
        assertEquals("Game", ((TextView) activity.findViewById(R.id.TextView_fukidashi_app)).getText().toString());
        assertEquals("Violence / Music", ((TextView) activity.findViewById(R.id.TextView_fukidashi_reason)).getText().toString());
    }
}
