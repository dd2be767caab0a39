/*
 * Covers composing a post under Robolectric: text, pictures picked into a grid, and the upload and
 * post requests sent to the inherited test server. start() passes the user id as an extra, or
 * leaves it out when given null. pick() taps the grid's last cell, which is the add cell while
 * there is room, and answers the selector activity with the given paths. postsOf() filters the
 * server's stored posts by user id. Each test uses its own id, so it sees only its own posts.
 */
package com.mirito.szsports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.mirito.szsports.AppTest;
import com.mirito.szsports.R;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.server.SportsServer;
import com.yuyh.library.imgsel.ui.ISListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class PostNewActivityTest extends AppTest {

    private PostNewActivity start(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostNewActivity.class);
        if (userId != null) intent.putExtra(AppConstants.extraUserId, userId);
        return Robolectric.buildActivity(PostNewActivity.class, intent).setup().get();
    }

    private static RecyclerView grid(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.rv_images);
        // Runs pending and delayed UI tasks so the RecyclerView has laid out its rows before a
        // view holder is looked up.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return grid;
    }

    private static View cell(Activity activity, int position, int id) {
        return grid(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Taps the add cell and hands the paths back as the selector's result. */
    private static void pick(Activity activity, String... paths) {
        cell(activity, grid(activity).getAdapter().getItemCount() - 1, R.id.iv_preview).performClick();
        Intent selector = shadowOf(activity).getNextStartedActivity();
        assertEquals(ISListActivity.class.getName(), selector.getComponent().getClassName());
        // The selector hands its paths back in the "result" string list extra.
        shadowOf(activity).receiveResult(selector, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("result", new ArrayList<>(Arrays.asList(paths))));
    }

    private static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A real 40×30 PNG in the cache dir, so that it can be decoded and compressed.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private List<JSONObject> postsOf(String userId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : server.getPosts()) {
            if (userId.equals(post.getString("user_id"))) found.add(post);
        }
        return found;
    }

    @Test
    public void textAndTwoPicturesAreCompressedUploadedAndPostedWithTheirIds() throws Exception {
        PostNewActivity activity = start("p1");
        ((EditText) activity.findViewById(R.id.et_content)).setText("今天跑了十公里");
        pick(activity, picture("a.png"), picture("b.png"));
        activity.findViewById(R.id.btn_post).performClick();
        idleUntil(activity::isFinishing, 10000);

        List<SportsServer.Request> uploads = server.requests("api/v1/posts/images");
        SportsServer.Request upload = uploads.get(uploads.size() - 1);
        // Both pictures go in one multipart request under the repeated field files[].
        assertEquals(Arrays.asList("files[]", "files[]"), upload.fileFields);
        for (byte[] file : upload.files) {
            // The inputs are PNG but arrive as JPEG, which shows they were re-encoded before the
            // upload.
            assertTrue(file[0] == (byte) 0xFF && file[1] == (byte) 0xD8); // JPEG
        }
        JSONObject post = postsOf("p1").get(0);
        assertEquals("今天跑了十公里", post.getString("content"));
        // The post carries the two uploaded image ids, joined by commas.
        assertEquals(2, post.getString("images").split(",").length);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void blankTextWithoutPicturesIsRefusedAndNothingIsPosted() throws Exception {
        PostNewActivity activity = start("p2");
        ((EditText) activity.findViewById(R.id.et_content)).setText("   ");
        activity.findViewById(R.id.btn_post).performClick();
        // There is nothing to wait for, so this idles the full 300 ms; the refusal shows only as a
        // toast.
        idleUntil(() -> false, 300);

        assertEquals("请输入文字或上传图片！", ShadowToast.getTextOfLatestToast());
        assertTrue(postsOf("p2").isEmpty());
    }

    @Test
    public void aPickThatWouldPassNineIsRefusedWhole() {
        PostNewActivity activity = start("p3");
        // 7 pictures plus 3 more would make 10, over the limit of 9, so the second pick is dropped
        // entirely.
        pick(activity, "1", "2", "3", "4", "5", "6", "7");
        pick(activity, "8", "9", "10");

        assertEquals("最多选择9张图片！", ShadowToast.getTextOfLatestToast());
        // 8 cells: the 7 pictures kept plus the add cell.
        assertEquals(8, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void withoutUserIdTheLoginMessageShowsAndTheScreenCloses() {
        PostNewActivity activity = start(null);

        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingAPictureTakesItOutAndTheAddCellComesBack() {
        PostNewActivity activity = start("p5");
        // With nine pictures the grid has no add cell: nine cells, the last of them a picture with
        // a delete button.
        pick(activity, "1", "2", "3", "4", "5", "6", "7", "8", "9");
        assertEquals(View.VISIBLE, cell(activity, 8, R.id.ib_delete).getVisibility());

        cell(activity, 0, R.id.ib_delete).performClick();

        assertEquals(9, grid(activity).getAdapter().getItemCount());
        // Removing one leaves 8 pictures plus the returned add cell, still 9 cells; position 8 is
        // now the add cell, with no delete button.
        assertEquals(View.GONE, cell(activity, 8, R.id.ib_delete).getVisibility());
    }
}
