/*
 * Lets a signed-in user write a post from trimmed text and up to nine images, then publish it. The
 * picked image paths live in selectedPaths. ImageGridAdapter shows a copy of them, plus an "add"
 * cell while fewer than nine are chosen. Tapping a cell opens the image picker or the full-screen
 * viewer, and the delete button removes a path. Publishing with images runs three asynchronous
 * stages in order: Luban compresses the files to JPEG, one multipart request uploads them, and
 * createPost sends the returned ids with the text. Each failing stage shows a toast and dismisses
 * the loading indicator.
 */
package com.mirito.szsports.ui;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.common.core.ui.ToastUtils;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.network.RetrofitClient;
import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.bean.PostImages;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.map.AppUtils;
import com.mirito.szsports.ui.base.BaseActivity;
import com.liyi.viewer.ImageLoader;
import com.liyi.viewer.ViewData;
import com.liyi.viewer.widget.ImageViewer;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import me.shaohui.advancedluban.Luban;
import me.shaohui.advancedluban.OnMultiCompressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for writing and publishing a new post with text and images
 */
public class PostNewActivity extends BaseActivity {

    private ImageButton backButton;
    private Button postButton;
    private EditText contentEditText;
    private RecyclerView imageList;
    private ImageViewer imageViewer;

    private final String tag = getClass().getSimpleName();

    /**
     * Request code the picker is launched with from bindItem; onActivityResult accepts only
     * results that carry it.
     */
    private final int pickImagesRequestCode = 100;
    /**
     * Cap on selected images, enforced in three places: the adapter drops the add cell at this
     * count, the add cell limits the picker to the remaining slots, and onActivityResult rejects a
     * pick that would go past it.
     */
    private final int maxImages = 9;
    private ISListConfig selectorConfig;

    private ImageGridAdapter imageAdapter;
    /**
     * Side length in pixels of each square grid cell, computed in initViews and applied to every
     * cell in bindItem.
     */
    private int imageSize = 0;
    /**
     * The real picked file paths, without the add placeholder; the grid, the viewer and the upload
     * all read from this list.
     */
    private List<String> selectedPaths = new ArrayList<>();
    /**
     * Per-image size records for the viewer, rebuilt on each showImageViewer call and filled in as
     * each image finishes loading.
     */
    private List<ViewData> viewerInfos = new ArrayList<>();

    private String userId;
    /**
     * Holds the ids from the latest successful upload; publish hands them straight to submitPost.
     */
    private String imageIds;

    /**
     * Shared by the back and post buttons; it dispatches on the clicked view's id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_post:
                    publish();
                    break;
            }
        }
    };

    /**
     * Binds the views, sets up the three-column grid with its adapter, and prepares the image
     * picker; onCreate calls it before checking the user id.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btn_back);
        postButton = (Button) findViewById(R.id.btn_post);
        contentEditText = (EditText) findViewById(R.id.et_content);
        imageList = (RecyclerView) findViewById(R.id.rv_images);
        imageViewer = (ImageViewer) findViewById(R.id.image_viewer);

        backButton.setOnClickListener(onClickListener);
        postButton.setOnClickListener(onClickListener);

        // Three columns, which the spacing decoration below and the width division by 3 both
        // assume.
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        imageList.setLayoutManager(manager);

        final int spacing = AppUtils.dpToPx(this, 6.0F);
        final int halfSpacing = AppUtils.dpToPx(this, 3.0F);
        // Each cell's inset depends on its adapter position modulo 3. Residue 1 gets 3 dp on each side,
        // residue 0 gets 6 dp on the right, residue 2 gets 6 dp on the left, and all get 9 dp
        // below.
        imageList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) % 3 == 1) {
                    outRect.set(halfSpacing, 0, halfSpacing, spacing + halfSpacing);
                } else if (parent.getChildAdapterPosition(view) % 3 == 0) {
                    outRect.set(0, 0, spacing, spacing + halfSpacing);
                } else {
                    outRect.set(spacing, 0, 0, spacing + halfSpacing);
                }
            }
        });

        // Screen width minus 38 dp of total gap, split into three cells; e.g. on a 1080 px wide
        // screen where 38 dp comes to 114 px, this gives (1080 - 114) / 3 = 322 px.
        imageSize = (MyApplication.getDisplayMetrics().widthPixels - AppUtils.dpToPx(this, 38.0F)) / 3;
        imageAdapter = new ImageGridAdapter();
        // The list starts empty, so the grid first shows only the add cell.
        imageAdapter.setData(selectedPaths);
        imageList.setAdapter(imageAdapter);

        // Picker settings are built once. The add cell sets maxNum to the remaining slot count
        // before each launch.
        selectorConfig = new ISListConfig.Builder()
                .multiSelect(true)
                .rememberSelected(false)
                .btnBgColor(getResources().getColor(R.color.btn_orange_bg))
                .btnTextColor(Color.WHITE)
                .statusBarColor(getResources().getColor(R.color.transparent))
                .backResId(R.drawable.head_icon_back)
                .title("图片选择")
                .titleColor(Color.BLACK)
                .titleBgColor(Color.parseColor("#5eabef"))
                .needCamera(true)
                .maxNum(maxImages)
                .build();

        // Registers Glide as the thumbnail loader on the ISNav singleton; this runs before any add
        // cell can be tapped to launch the picker.
        ISNav.getInstance().init(new com.yuyh.library.imgsel.common.ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }

    /**
     * Drops the path at index and rebuilds the adapter's copy, so the add cell returns once the
     * count falls below the cap. An index past the end is ignored.
     */
    private void removeImage(int index) {
        if (selectedPaths != null && index < selectedPaths.size()) {
            selectedPaths.remove(index);
            imageAdapter.setData(selectedPaths);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the post for userId with the text and the uploaded image ids, which are null for a
     * text-only post.
     */
    private void submitPost(String content, String ids) {
        RetrofitClient.getService().createPost(userId, content, ids).enqueue(new Callback<CommonResult<Void>>() {
            @Override
            public void onResponse(Call<CommonResult<Void>> call, Response<CommonResult<Void>> response) {
                // Success needs both an HTTP success and a successful body; the screen then
                // reports RESULT_OK to its caller and closes. Any other outcome shows an error
                // toast and keeps the draft open.
                if (response.isSuccessful()) {
                    if (response.body().isSuccessful()) {
                        ToastUtils.show("保存成功！");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtils.show(response.body().getErrorMessage());
                    }
                } else {
                    ToastUtils.show(R.string.msg_network_error);
                }
                // Runs after every branch, including the one that finishes the activity.
                dismissLoading();
            }

            @Override
            public void onFailure(Call<CommonResult<Void>> call, Throwable t) {
                ToastUtils.show(t.getMessage());
                dismissLoading();
            }
        });
    }

    /**
     * Rebuilds the adapter's copy of selectedPaths, adding the add cell when there is room, and
     * redraws the grid.
     */
    private void refreshImages() {
        imageAdapter.setData(selectedPaths);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the full-screen viewer at startIndex over all selected paths. One ViewData is created
     * per path, and each Glide load writes the drawable's intrinsic width and height into the
     * entry at its position.
     */
    private void showImageViewer(final int startIndex) {
        if (selectedPaths != null && startIndex < selectedPaths.size()) {
            viewerInfos = new ArrayList<>();
            for (int i = 0; i < selectedPaths.size(); i++) {
                viewerInfos.add(new ViewData());
            }
            imageViewer.setStartPosition(startIndex);
            imageViewer.setImageData(selectedPaths);
            imageViewer.setViewData(viewerInfos);
            imageViewer.setImageLoader(new ImageLoader() {
                @Override
                public void displayImage(final int pos, Object url, final ImageView imageView) {
                    Glide.with(PostNewActivity.this)
                            .load(url)
                            .into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(final Drawable loadedDrawable, Transition<? super Drawable> transition) {
                                    imageView.setImageDrawable(loadedDrawable);
                                    // pos indexes viewerInfos, which was built with one entry per
                                    // selected path.
                                    viewerInfos.get(pos).setImageWidth(loadedDrawable.getIntrinsicWidth());
                                    viewerInfos.get(pos).setImageHeight(loadedDrawable.getIntrinsicHeight());
                                }

                                @Override
                                public void onLoadStarted(Drawable placeholderDrawable) {
                                    super.onLoadStarted(placeholderDrawable);
                                    imageView.setImageDrawable(placeholderDrawable);
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    imageView.setImageDrawable(errorDrawable);
                                }
                            });
                }
            });
            imageViewer.watch();
        }
    }

    /**
     * Requires trimmed text or at least one image; with neither, only a toast is shown. With
     * images it compresses, uploads, then posts. Without images it posts the text at once with
     * null ids.
     */
    private void publish() {
        final String content = contentEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(content) || selectedPaths.size() > 0) {
            if (selectedPaths.size() > 0) {
                showLoading();
                // Files keep the order of selectedPaths, which is the order the images appear in
                // the grid.
                List<File> files = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    files.add(new File(selectedPaths.get(i)));
                }
                // compress the images first, then upload them and post with the returned ids
                Luban.compress(this, files)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .putGear(Luban.THIRD_GEAR)
                        .launch(new OnMultiCompressListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(List<File> compressedFiles) {
                                // Each compressed file becomes its own "files[]" part of a single
                                // form request, typed image/jpeg to match the JPEG compression.
                                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                                for (int i = 0; i < compressedFiles.size(); i++) {
                                    File file = compressedFiles.get(i);
                                    bodyBuilder.addFormDataPart("files[]",
                                            file.getName(),
                                            RequestBody.create(MediaType.parse("image/jpeg"), file));
                                }
                                RetrofitClient.getService().uploadImages(bodyBuilder.build()).enqueue(new Callback<CommonResult<PostImages>>() {
                                    @Override
                                    public void onResponse(Call<CommonResult<PostImages>> call, Response<CommonResult<PostImages>> response) {
                                        if (response.isSuccessful()) {
                                            if (response.body().isSuccessful()) {
                                                // The server's ids for the uploaded images are what
                                                // createPost receives; when this stage fails, no
                                                // post is created.
                                                imageIds = response.body().getInfo().getIds();
                                                submitPost(content, imageIds);
                                                // submitPost's answer dismisses the loading.
                                                return;
                                            } else {
                                                ToastUtils.show(response.body().getErrorMessage());
                                            }
                                        } else {
                                            ToastUtils.show(R.string.msg_network_error);
                                        }
                                        // Reached only on an error response, because the success
                                        // branch returned above.
                                        dismissLoading();
                                    }

                                    @Override
                                    public void onFailure(Call<CommonResult<PostImages>> call, Throwable t) {
                                        ToastUtils.show(t.getMessage());
                                        dismissLoading();
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                ToastUtils.show(e.getMessage());
                                dismissLoading();
                            }
                        });
            } else {
                submitPost(content, null);
            }
        } else {
            ToastUtils.show("请输入文字或上传图片！");
        }
    }

    /**
     * Appends the picker's paths only if the total stays within maxImages; otherwise the whole
     * pick is discarded. E.g. with 6 already chosen, picking 4 gives 10 > 9 and nothing is added,
     * while picking 3 fills the grid and removes the add cell.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == pickImagesRequestCode) {
            List<String> pathList = data.getStringArrayListExtra("result");
            if (pathList != null) {
                if (pathList.size() + selectedPaths.size() > maxImages) {
                    ToastUtils.show("最多选择9张图片！");
                    return;
                }
                selectedPaths.addAll(pathList);
            }
            // Also runs when the result carried no list, which just redraws the current images.
            refreshImages();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_new);
        // initViews runs first, so the views exist even when a missing user id closes the screen
        // right after.
        initViews();

        Intent intent = getIntent();
        userId = intent.getStringExtra(AppConstants.extraUserId);
        // Posting needs a user id; without one the screen shows the login-required message and
        // closes.
        if (TextUtils.isEmpty(userId)) {
            ToastUtils.show(R.string.msg_login_require);
            finish();
        }
    }

    /**
     * Gives the image viewer the first chance at each key; a key it handles never reaches the
     * activity's default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = imageViewer.onKeyDown(keyCode, event);
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Grid adapter over a private copy of the paths plus a trailing "add" marker cell; bindItem
     * tells the two kinds apart by comparing against that marker.
     */
    private class ImageGridAdapter extends RecyclerView.Adapter {

        private List<String> paths;

        @Override
        public int getItemCount() {
            // Zero only before setData has run; after that the list always holds at least one
            // item.
            return paths == null ? 0 : paths.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createImageViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ImageViewHolder) holder, position);
        }

        /**
         * Sizes the cell to an imageSize square, then shows either the add icon or the image with
         * its delete button. The click handlers capture the position as it was at bind time.
         */
        public void bindItem(ImageViewHolder viewHolder, final int position) {
            ViewGroup.LayoutParams layoutParams = viewHolder.preview.getLayoutParams();
            layoutParams.width = imageSize;
            layoutParams.height = imageSize;
            viewHolder.preview.setLayoutParams(layoutParams);
            if ("add".equals(paths.get(position))) {
                viewHolder.preview.setImageResource(R.drawable.image_add);
                viewHolder.deleteButton.setVisibility(View.GONE);
            } else {
                Glide.with(PostNewActivity.this)
                        .load(paths.get(position))
                        .into(viewHolder.preview);
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            viewHolder.preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("add".equals(paths.get(position))) {
                        // The remaining slots decide both whether the picker opens and its maxNum;
                        // e.g. with 7 chosen it opens allowing 2 more.
                        int remain = maxImages - selectedPaths.size();
                        if (remain > 0) {
                            selectorConfig.maxNum = remain;
                            ISNav.getInstance().toListActivity(PostNewActivity.this, selectorConfig, pickImagesRequestCode);
                        }
                    } else {
                        // Image cells share their indexes with selectedPaths, because the add cell
                        // always comes last.
                        showImageViewer(position);
                    }
                }
            });
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeImage(position);
                }
            });
        }

        /**
         * Copies the list, so later changes to selectedPaths reach the grid only when setData runs
         * again. A full list of 9 gets no add cell; 3 paths give 4 cells, the last being the add
         * cell.
         */
        public void setData(List<String> paths) {
            // "add" is the placeholder cell for picking more images
            if (paths != null) {
                this.paths = new ArrayList<>(paths);
                if (paths.size() < maxImages) {
                    this.paths.add("add");
                }
            } else {
                this.paths = new ArrayList<>();
                this.paths.add("add");
            }
        }
        
        public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_image_item, parent, false);
            return new ImageViewHolder(v);
        }

        /**
         * Holds the preview image and the delete button from post_image_item.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder {

            ImageView preview;
            ImageButton deleteButton;

            public ImageViewHolder(View itemView) {
                super(itemView);
                preview = (ImageView) itemView.findViewById(R.id.iv_preview);
                deleteButton = (ImageButton) itemView.findViewById(R.id.ib_delete);
            }
        }
    }
}
