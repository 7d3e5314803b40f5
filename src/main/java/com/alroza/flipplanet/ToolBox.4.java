package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.SignInActivity;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.LineRenderer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * **********************
 * ** ToolBox Class  ***
 * ********************
 * <p>
 * Class containing some common functions.
 */


public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    int LastPlayedAsset;

    MediaPlayer mediaPlayer;

    boolean playingFromDialog = false;
    int playingLayerIndexClips;
    int playingIndexFilters;
    ImageView playingBtnClips;

    View playingFilterWidget;
    PopupMenu popupMenu;
    Context context;

    public ArrayList<Boolean> layerPlayingClips;
    public ArrayList<Boolean> playingFilterList;

    TinyDB tinydb;

    public boolean showingCloudImageObjects;
    public boolean showingCloudBgObjects;
    public boolean showingCloudSclipsObjects;
    public boolean showingCloudVoiceFilters;


    Bitmap previewImage;

    public void showImagePreviewDialog(String imagePath) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tool_box_image_preview_dialog);

        FrameLayout holder = (FrameLayout) dialog.findViewById(R.id.image_preview_holder);
        ImageView imagePrev = (ImageView) dialog.findViewById(R.id.image_preview);

        previewImage = tinydb.getImage(imagePath);
        if (previewImage == null) {
            if (imagePath.contains("stamp")) {
                previewImage = getAssetStamp(imagePath);
            } else if (imagePath.contains("background")) {
                previewImage = getAssetBackground(imagePath);
            }
        }
        previewImage = addShadowA(previewImage);
        int preview_image_width = previewImage.getWidth();
        int preview_image_height = previewImage.getHeight();

        imagePrev.setImageBitmap(previewImage);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                recycleBitmap(previewImage);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }


    private void showPopupMenuImageObject(final View v, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, v);


        ImageObject ioObject;
        if (showingCloudImageObjects == false) {
            ioObject = getIoObject(LClickedIndex);
            popupMenu.getMenu().add(Menu.NONE, 1, 0, "Edit");
            if (Tools.isUserSpecial(context) && ioObject.origin.equals(ImageObject.MY_CREATED)
                    && !ioObject.published) {
                popupMenu.getMenu().add(Menu.NONE, 2, 0, "Publish");
            }

        } else {
            ioObject = getCloudIoObject(LClickedIndex);
        }


        final ImageObject io = ioObject;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        String image_path = getIoPath(LClickedIndex);
                        boolean is_asset = image_path.contains("stamp");
                        if (is_asset) {
                            YoYo.with(Techniques.Wobble).duration(300).playOn(v);
                            String tst = "You cannot edit stock images";
                            toast(tst);
                            return false;
                        }

                        Intent editIntent = new Intent(ToolBox.this, Image_Object_Manager.class);
                        editIntent.putExtra("Action", "Edit");
                        editIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(editIntent, 100);
                        break;
                    case 2:
                        // show a dialog
                        if (getCurrentUserName() != null) {
                            showPublishObjectDialog(io);
                        } else {
                            Intent intent = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(intent, 500);
                            toast("Sign in first");
                        }

                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void showPopupMenuBackgrounds(final View v, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, v);

        BackgroundObject bgObject;

        if (showingCloudBgObjects == false) {

            bgObject = getBgObject(LClickedIndex);

            if (Tools.isUserSpecial(context) && bgObject.origin.equals(BackgroundObject.MY_CREATED)
                    && !bgObject.published) {
                popupMenu.getMenu().add(Menu.NONE, 2, 0, "Publish");
            }

            popupMenu.getMenu().add(Menu.NONE, 1, 0, "Edit");

        } else {
            bgObject = getCloudBgObject(LClickedIndex);
        }


        final BackgroundObject io = bgObject;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:


                        String image_path = getBgPath(LClickedIndex);
                        boolean is_asset = image_path.contains("background");
                        if (is_asset) {
                            YoYo.with(Techniques.Wobble).duration(300).playOn(v);
                            String tst = "You cannot edit stock Backgrounds";
                            toast(tst);
                            return false;
                        }

                        Intent editIntent = new Intent(ToolBox.this, BackgroundManager.class);
                        editIntent.putExtra("Action", "Edit");
                        editIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(editIntent, 200);
                        break;
                    case 2:
                        // show a dialog
                        if (getCurrentUserName() != null) {
                            showPublishBgDialog(io);
                        } else {
                            Intent intent = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(intent, 500);
                            toast("Sign in first");
                        }

                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void showPopupMenuSoundClips(final View view, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, view);

        SoundClip soundClip;

        if (showingCloudSclipsObjects == false) {
            soundClip = getSoundClip(LClickedIndex);

            popupMenu.getMenu().add(Menu.NONE, 1, 0, "Rename");
            popupMenu.getMenu().add(Menu.NONE, 2, 0, "Edit");
            if (Tools.isUserSpecial(context) && soundClip.origin.equals(SoundClip.MY_CREATED)
                    && !soundClip.published) {
                popupMenu.getMenu().add(Menu.NONE, 3, 0, "Publish");
            }

        } else {
            soundClip = getCloudScObject(LClickedIndex);
        }


        final SoundClip io = soundClip;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        Intent renameIntent = new Intent(ToolBox.this, SoundClipManager.class);
                        renameIntent.putExtra("Action", "Rename");
                        renameIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(renameIntent, 300);
                        break;
                    case 2:
                        Intent editIntent = new Intent(ToolBox.this, SoundClipManager.class);
                        editIntent.putExtra("Action", "Edit");
                        editIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(editIntent, 300);
                        break;

                    case 3:
                        // show a dialog
                        if (getCurrentUserName() != null) {
                            showPublishSoundClipDialog(io);
                        } else {
                            Intent intent = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(intent, 500);
                            toast("Sign in first");
                        }
                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }


    private void showPopupMenuVoiceFilters(final View view, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, view);

        DuckyDspObj dspObj;
        if (showingCloudVoiceFilters == false) {
            dspObj = getDspObj(LClickedIndex);

            popupMenu.getMenu().add(Menu.NONE, 1, 0, "Rename");
            popupMenu.getMenu().add(Menu.NONE, 2, 0, "Edit");
            if (Tools.isUserSpecial(context) && dspObj.origin.equals(DuckyDspObj.MY_CREATED)
                    && !dspObj.published) {
                popupMenu.getMenu().add(Menu.NONE, 3, 0, "Publish");
            }


        } else {
            dspObj = getCloudVfObject(LClickedIndex);
        }


        final DuckyDspObj io = dspObj;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        Intent renameIntent = new Intent(ToolBox.this, VoiceFilterManager.class);
                        renameIntent.putExtra("Action", "Rename");
                        renameIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(renameIntent, 400);
                        break;
                    case 2:
                        Intent editIntent = new Intent(ToolBox.this, VoiceFilterManager.class);
                        editIntent.putExtra("Action", "Edit");
                        editIntent.putExtra("Index", LClickedIndex);
                        startActivityForResult(editIntent, 400);
                        break;

                    case 3:
                        // show a dialog
                        if (getCurrentUserName() != null) {
                            showPublishVoiceFilterDialog(io);
                        } else {
                            Intent intent = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(intent, 500);
                            toast("Sign in first");
                        }
                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }


    public void alphaOutVisualizer(final VisualizerView visualizerView) {
        visualizerView.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                visualizerView.setAlpha(1);
                visualizerView.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    public void playSound(String path, boolean isDeviceStorage) {

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    stopSound();
                }
            } catch (Exception e) {

            }
        }
        mediaPlayer = new MediaPlayer();

        try {
            if (isDeviceStorage == false)
                mediaPlayer.setDataSource(path);
            else
                mediaPlayer.setDataSource(context, Uri.parse(path));

            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {


                if (LastPlayedAsset == 1) {
                    ViewParent playPauseBtnParent = playingBtnClips.getParent();
                    View playPauseBtnF = (View) playPauseBtnParent;
                    final VisualizerView mVisualizerView = (VisualizerView) playPauseBtnF.findViewById(R.id.visualizerView);
                    mVisualizerView.mVisualizer.setEnabled(false);
                    mVisualizerView.release();
                    mVisualizerView.clearRenderers();
                    alphaOutVisualizer(mVisualizerView);

                    if (playingFromDialog == false)
                        layerPlayingClips.set(playingLayerIndexClips, false);

                    playingBtnClips.setImageResource(R.drawable.ic_action_play_48);

                } else {
                    final VisualizerView mVisualizerView = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
                    mVisualizerView.mVisualizer.setEnabled(false);
                    mVisualizerView.release();
                    mVisualizerView.clearRenderers();
                    alphaOutVisualizer(mVisualizerView);

                    if (playingFromDialog == false)
                        playingFilterList.set(playingIndexFilters, false);

                    TextView filterNameTv = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
                    YoYo.with(Techniques.FlipInX).duration(350).playOn(filterNameTv);
                }


                mp.release();

                try {
                    mediaPlayer.release();
                } catch (Exception e) {

                }

                mediaPlayer = null;
            }
        });

    }

    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void preloadSoundFromCLoud(String url) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    stopSound();
                }
            } catch (Exception e) {

            }
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url));
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeVisualiserForOtherToolType(int ToolTypeUndergoingAction) {
        if (LastPlayedAsset == 0) {
            return;
        }
        if (ToolTypeUndergoingAction == LastPlayedAsset) {
            return;
        }
        if ((mediaPlayer != null) && !mediaPlayer.isPlaying()) {
            return;
        }

        if (LastPlayedAsset == 1) {
            ViewParent playPauseBtnParent = playingBtnClips.getParent();
            View playPauseBtnF = (View) playPauseBtnParent;
            final VisualizerView mVisualizerView = (VisualizerView) playPauseBtnF.findViewById(R.id.visualizerView);
            alphaOutVisualizer(mVisualizerView);

            if (playingFromDialog == false)
                layerPlayingClips.set(playingLayerIndexClips, false);

            playingBtnClips.setImageResource(R.drawable.ic_action_play_48);

        } else {
            final VisualizerView mVisualizerView = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
            alphaOutVisualizer(mVisualizerView);

            if (playingFromDialog == false)
                playingFilterList.set(playingIndexFilters, false);

            TextView filterNameTv = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
            YoYo.with(Techniques.FlipInX).duration(350).playOn(filterNameTv);
        }
    }

    public void notifyUserIfVolumeIsOff() {
        AsyncJob.OnBackgroundJob asyncJob = new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                int volume = ((AudioManager) context.getSystemService(AUDIO_SERVICE))
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume < 1) {
                    toast("Please turn the volume up");
                }
            }
        };
        AsyncJob.doInBackground(asyncJob);
    }

    public void toast(final String theText) {
        AsyncJob.OnMainThreadJob mainThreadJob = new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast tst = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                tst.setGravity(Gravity.CENTER, 0, 0);
                tst.show();
            }
        };
        AsyncJob.doOnMainThread(mainThreadJob);
    }


    public String getRandomSring(int string_length) {
        return UUID.randomUUID().toString().substring(0, string_length);
    }

    public Bitmap addShadowA(final Bitmap bm) {
        return addShadow(bm, bm.getHeight(), bm.getWidth(), Color.BLACK, 3, 1, 3);
    }

    public static Bitmap addShadow(final Bitmap bm, int dstHeight, int dstWidth, int color,
                                   int size, float dx, float dy) {
        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);

        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        RectF dst = new RectF(0, 0, dstWidth - dx, dstHeight - dy);
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);

        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskCanvas.drawBitmap(bm, scaleToFit, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bm, dropShadow, paint);

        BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        retCanvas.drawBitmap(mask, 0, 0, paint);
        retCanvas.drawBitmap(bm, scaleToFit, null);
        recycleBitmap(bm);
        recycleBitmap(mask);
        return ret;
    }

    public int getWidgetIndex(View view) {
        TextView hiddenTV = (TextView) view.findViewById(R.id.widget_index);
        int hiddenText = Integer.valueOf(hiddenTV.getText().toString()) - 1;
        return hiddenText;
    }


    public static void recycleBitmap(Bitmap bmp) {
        bmp.recycle();
    }


    private void addLineRenderer(VisualizerView visualizerView) {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));

        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        visualizerView.addRenderer(lineRenderer);
    }
}
