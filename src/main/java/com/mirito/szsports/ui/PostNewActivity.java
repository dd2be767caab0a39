package com.mirito.szsports.ui;

import a.ab;
import a.v;
import a.w;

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

import c.l;

import com.bumptech.glide.Glide;
import com.bumptech.glide.f.a.f;
import com.common.lib.toast.ToastUtils;
import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;
import com.mirito.szsports.network.RetrofitClient;
import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.bean.PostImages;
import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.map.AppUtils;
import com.mirito.szsports.ui.base.BaseActivity;
import com.liyi.viewer.d;
import com.liyi.viewer.widget.ImageViewer;
import com.yuyh.library.imgsel.c.c_2;
import com.yuyh.library.imgsel.d.b_2;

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
     * Request code for the image picker; onActivityResult only accepts results that carry it.
     */
    private final int requestCode = 100;
    /**
     * Upper bound on images per post. The add cell, the picker's remaining count and the result
     * check all use 9.
     */
    private final int maxImages = 9;
    private b_2 selectorConfig;

    private ImageGridAdapter imageAdapter;
    private int imageSize = 0;
    private List<String> selectedPaths = new ArrayList<>();
    /**
     * Holds one entry per selected path and is rebuilt each time the viewer opens. The load
     * callback indexes it by the same position.
     */
    private List<d> viewerInfos = new ArrayList<>();

    private String userId;
    private String imageIds;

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

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btn_back);
        postButton = (Button) findViewById(R.id.btn_post);
        contentEditText = (EditText) findViewById(R.id.et_content);
        imageList = (RecyclerView) findViewById(R.id.rv_images);
        imageViewer = (ImageViewer) findViewById(R.id.image_viewer);

        backButton.setOnClickListener(onClickListener);
        postButton.setOnClickListener(onClickListener);

        GridLayoutManager manager = new GridLayoutManager(this, 3);
        imageList.setLayoutManager(manager);

        final int spacing = AppUtils.dpToPx(this, 6.0F);
        final int spacing2 = AppUtils.dpToPx(this, 3.0F);
        // Each cell's inset depends on parent.f(view) modulo 3. Residue 1 gets 3 dp on each side,
        // residue 0 gets 6 dp on the right, residue 2 gets 6 dp on the left, and all get 9 dp
        // below.
        imageList.a(new RecyclerView.h() {
            @Override
            public void a(Rect outRect, View view, RecyclerView parent, RecyclerView.u state) {
                if (parent.f(view) % 3 == 1) {
                    outRect.set(spacing2, 0, spacing2, spacing + spacing2);
                } else if (parent.f(view) % 3 == 0) {
                    outRect.set(0, 0, spacing, spacing + spacing2);
                } else {
                    outRect.set(spacing, 0, 0, spacing + spacing2);
                }
            }
        });

        // Square cell edge is the screen width less 38 dp, split three ways. If 38 dp is 114 px on
        // a 1080 px screen, each cell is (1080 - 114) / 3 = 322 px.
        imageSize = (MyApplication.getDisplayMetrics().widthPixels - AppUtils.dpToPx(this, 38.0F)) / 3;
        imageAdapter = new ImageGridAdapter();
        imageAdapter.setData(selectedPaths);
        imageList.setAdapter(imageAdapter);

        // Picker settings are built once. The add cell sets field d to the remaining slot count
        // before each launch.
        selectorConfig = new b_2.a_2()
                .a(true)
                .b(false)
                .g(getResources().getColor(R.color.btn_orange_bg))
                .f(Color.WHITE)
                .b(getResources().getColor(R.color.transparent))
                .c(R.drawable.head_icon_back)
                .a("图片选择")
                .d(Color.BLACK)
                .e(Color.parseColor("#5eabef"))
                .c(true)
                .a(maxImages)
                .a();

        // The picker loads its thumbnails through Glide by path.
        com.yuyh.library.imgsel.a_2.a().a(new c_2() {
            @Override
            public void a(Context context, String path, ImageView imageView) {
                Glide.b(context).a(path).a(imageView);
            }
        });
    }

    /**
     * Only indexes inside selectedPaths are removed; the add cell's index equals the size and is
     * ignored. The grid is rebuilt from the list after each removal.
     */
    private void removeImage(int index) {
        if (selectedPaths != null && index < selectedPaths.size()) {
            selectedPaths.remove(index);
            imageAdapter.setData(selectedPaths);
            imageAdapter.c();
        }
    }

    /**
     * Sends the post with the ids from the image upload, or null when there are no images. Only a
     * successful server result sets RESULT_OK and closes the screen; otherwise the screen stays
     * open for another try.
     */
    private void submitPost(String content, String ids) {
        RetrofitClient.getService().createPost(userId, content, ids).a(new c.d<CommonResult<Void>>() {
            @Override
            public void a(c.b_2<CommonResult<Void>> call, l<CommonResult<Void>> response) {
                if (response.a()) {
                    if (response.b().isSuccessful()) {
                        ToastUtils.show("保存成功！");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtils.show(response.b().getErrorMessage());
                    }
                } else {
                    ToastUtils.show(R.string.msg_network_error);
                }
                dismissLoading();
            }

            @Override
            public void a(c.b_2<CommonResult<Void>> call, Throwable t) {
                ToastUtils.show(t.getMessage());
                dismissLoading();
            }
        });
    }

    private void refreshImages() {
        imageAdapter.setData(selectedPaths);
        imageAdapter.c();
    }

    /**
     * Opens the viewer at startIndex over all selected paths; an index at or past the size (the
     * add cell) does nothing. viewerInfos must hold one entry per path in the same order, since
     * the load callback reads viewerInfos.get(pos).
     */
    private void showImageViewer(final int startIndex) {
        if (selectedPaths != null && startIndex < selectedPaths.size()) {
            viewerInfos = new ArrayList<>();
            for (int i = 0; i < selectedPaths.size(); i++) {
                viewerInfos.add(new d());
            }
            imageViewer.a(startIndex);
            imageViewer.a(selectedPaths);
            imageViewer.b(viewerInfos);
            imageViewer.a(new com.liyi.viewer.a_2() {
                @Override
                public void a(final int pos, Object url, final ImageView imageView) {
                    Glide.a(PostNewActivity.this)
                            .a(url)
                            .a(new f<Drawable>() {
                                @Override
                                public void a(final Drawable loadedDrawable, com.bumptech.glide.f.b.b_2<? super Drawable> transition) {
                                    // The entry for pos receives the drawable's intrinsic width
                                    // and height once it has loaded.
                                    imageView.setImageDrawable(loadedDrawable);
                                    viewerInfos.get(pos).a(loadedDrawable.getIntrinsicWidth());
                                    viewerInfos.get(pos).b(loadedDrawable.getIntrinsicHeight());
                                }

                                @Override
                                public void b(Drawable placeholderDrawable) {
                                    super.b(placeholderDrawable);
                                    imageView.setImageDrawable(placeholderDrawable);
                                }

                                @Override
                                public void c(Drawable errorDrawable) {
                                    super.c(errorDrawable);
                                    imageView.setImageDrawable(errorDrawable);
                                }
                            });
                }
            });
            imageViewer.a();
        }
    }

    /**
     * A post needs non-blank text or at least one image. Text is trimmed, so spaces alone count as
     * empty; with images the text may be empty.
     */
    private void publish() {
        final String content = contentEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(content) || selectedPaths.size() > 0) {
            if (selectedPaths.size() > 0) {
                // Loading stays up across compression and upload, and each failure branch below
                // dismisses it.
                showLoading();
                List<File> files = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    files.add(new File(selectedPaths.get(i)));
                }
                // compress the images first, then upload them and post with the returned ids
                me.shaohui.advancedluban.a_2.a(this, files)
                        .a(Bitmap.CompressFormat.JPEG)
                        .a(3)
                        .a(new me.shaohui.advancedluban.d() {
                            @Override
                            public void a() {
                            }

                            @Override
                            public void a(List<File> compressedFiles) {
                                // Every compressed file goes into one multipart body under the
                                // field name files[], typed image/jpeg.
                                w.a_2 rb = new w.a_2().a(w.e);
                                for (int i = 0; i < compressedFiles.size(); i++) {
                                    File file = compressedFiles.get(i);
                                    rb.a("files[]",
                                            file.getName(),
                                            ab.a(v.a("image/jpeg"), file));
                                }
                                w requestBody = rb.a();
                                RetrofitClient.getService().uploadImages(requestBody).a(new c.d<CommonResult<PostImages>>() {
                                    @Override
                                    public void a(c.b_2<CommonResult<PostImages>> call, l<CommonResult<PostImages>> response) {
                                        if (response.a()) {
                                            if (response.b().isSuccessful()) {
                                                // The ids returned by the upload are kept in
                                                // imageIds and passed on to the post request.
                                                imageIds = response.b().getInfo().getIds();
                                                submitPost(content, imageIds);
                                            } else {
                                                ToastUtils.show(response.b().getErrorMessage());
                                            }
                                        } else {
                                            ToastUtils.show(R.string.msg_network_error);
                                        }
                                        dismissLoading();
                                    }

                                    @Override
                                    public void a(c.b_2<CommonResult<PostImages>> call, Throwable t) {
                                        ToastUtils.show(t.getMessage());
                                        dismissLoading();
                                    }
                                });
                            }

                            @Override
                            public void a(Throwable e) {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // this.requestCode is the field; the parameter of the same name is the incoming code.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            List<String> pathList = data.getStringArrayListExtra("result");
            if (pathList != null) {
                // A pick that would exceed 9 in total is dropped whole, not trimmed. For example,
                // 7 selected plus 3 picked is 10, so none are added and the grid is not refreshed.
                if (pathList.size() + selectedPaths.size() > 9) {
                    ToastUtils.show("最多选择9张图片！");
                    return;
                }
                selectedPaths.addAll(pathList);
            }
            refreshImages();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_new);
        initViews();

        // initViews has already run. Without a user id the screen shows the login message and
        // closes.
        Intent intent = getIntent();
        userId = intent.getStringExtra(AppConstants.extraUserId);
        if (TextUtils.isEmpty(userId)) {
            ToastUtils.show(R.string.msg_login_require);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The image viewer sees key events first; only keys it leaves unhandled reach the default
        // handling.
        boolean handled = imageViewer.onKeyDown(keyCode, event);
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private class ImageGridAdapter extends RecyclerView.a_2 {

        private List<String> paths;

        @Override
        public int a() {
            return paths == null ? 0 : paths.size();
        }

        @Override
        public RecyclerView.x a(ViewGroup parent, int viewType) {
            return createViewHolder(parent, viewType);
        }

        @Override
        public void a(RecyclerView.x holder, int position) {
            bindItem((ImageViewHolder) holder, position);
        }

        /**
         * Cells are fixed squares of imageSize. The click listeners capture the position at bind
         * time.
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
                Glide.a(PostNewActivity.this)
                        .a(paths.get(position))
                        .a(viewHolder.preview);
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            viewHolder.preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("add".equals(paths.get(position))) {
                        // The add cell exists only while fewer than maxImages paths are set, so
                        // remain is 1 to 9 here.
                        int remain = 9 - selectedPaths.size();
                        if (remain > 0) {
                            selectorConfig.d = remain;
                            com.yuyh.library.imgsel.a_2.a().a(PostNewActivity.this, selectorConfig, requestCode);
                        }
                    } else {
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

        public void setData(List<String> paths) {
            // "add" is the placeholder cell for picking more images
            if (paths != null) {
                this.paths = new ArrayList<>(paths);
                // Nine paths leave no add cell; four paths give five cells.
                if (paths.size() < maxImages) {
                    this.paths.add("add");
                }
            } else {
                this.paths = new ArrayList<>();
                this.paths.add("add");
            }
        }
        
        public ImageViewHolder createViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_image_item, parent, false);
            return new ImageViewHolder(v);
        }

        class ImageViewHolder extends RecyclerView.x {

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
