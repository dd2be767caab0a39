/*
 * Replacement of ImageSelector's list screen (com.yuyh.imgsel, not served): the device's pictures
 * in a grid, after a camera cell when needCamera is set; up to maxNum are picked and "确定" returns
 * their paths as the "result" string array list (one tap returns one path without multiSelect).
 */
package com.yuyh.library.imgsel.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ISListActivity extends Activity {

    public static final String INTENT_CONFIG = "config";
    public static final String INTENT_RESULT = "result";
    private static final int REQUEST_CAMERA = 5;
    private static final String CAMERA = "camera";
    /** The last returned picks, picked again on the next start when rememberSelected is set. */
    private static final ArrayList<String> lastPicked = new ArrayList<>();

    private ISListConfig config;
    private final List<String> items = new ArrayList<>();
    private final ArrayList<String> picked = new ArrayList<>();
    private BaseAdapter adapter;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ISListConfig) getIntent().getSerializableExtra(INTENT_CONFIG);
        if (config.rememberSelected) picked.addAll(lastPicked);
        if (Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(config.statusBarColor);

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(config.titleBgColor);
        ImageButton backButton = new ImageButton(this);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setImageResource(config.backResId);
        backButton.setOnClickListener(v -> finish());
        TextView titleView = new TextView(this);
        titleView.setText(config.title);
        titleView.setTextColor(config.titleColor);
        titleView.setTextSize(18);
        submitButton = new Button(this);
        submitButton.setBackgroundColor(config.btnBgColor);
        submitButton.setTextColor(config.btnTextColor);
        submitButton.setOnClickListener(v -> returnPaths(picked));
        titleBar.addView(backButton);
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        titleBar.addView(submitButton);

        final int cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        adapter = new BaseAdapter() {
            public int getCount() {
                return items.size();
            }

            public Object getItem(int position) {
                return items.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView cell = convertView != null ? (ImageView) convertView : new ImageView(ISListActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(-1, cellSize));
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.setPadding(6, 6, 6, 6);
                String path = items.get(position);
                cell.setBackgroundColor(picked.contains(path) ? config.btnBgColor : Color.TRANSPARENT);
                if (CAMERA.equals(path)) {
                    cell.setImageResource(android.R.drawable.ic_menu_camera);
                } else {
                    ISNav.getInstance().displayImage(ISListActivity.this, path, cell);
                }
                return cell;
            }
        };
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> pick(items.get(position)));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(titleBar);
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        showCount();

        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, 1);
        } else {
            loadImages(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        loadImages(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /** The camera cell first, then the pictures of the media store, newest first. */
    private void loadImages(boolean readable) {
        if (config.needCamera) items.add(CAMERA);
        Cursor cursor = !readable ? null : getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(0)).isFile()) items.add(cursor.getString(0));
            }
            cursor.close();
        }
        adapter.notifyDataSetChanged();
    }

    private void pick(String path) {
        if (CAMERA.equals(path)) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else if (!config.multiSelect) {
            returnPaths(new ArrayList<>(Collections.singletonList(path)));
        } else if (!picked.remove(path)) {
            if (picked.size() < config.maxNum) {
                picked.add(path);
            } else {
                Toast.makeText(this, "最多选择" + config.maxNum + "张图片", Toast.LENGTH_SHORT).show();
            }
        }
        showCount();
        adapter.notifyDataSetChanged();
    }

    private void showCount() {
        submitButton.setText(config.multiSelect ? "确定(" + picked.size() + "/" + config.maxNum + ")" : "确定");
    }

    private void returnPaths(ArrayList<String> paths) {
        if (paths.isEmpty()) return;
        lastPicked.clear();
        lastPicked.addAll(paths);
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(INTENT_RESULT, paths));
        finish();
    }

    /** The camera's photo comes back as a small bitmap; it is saved as a JPEG and returned. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null) return;
        File file = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        returnPaths(new ArrayList<>(Collections.singletonList(file.getPath())));
    }
}
