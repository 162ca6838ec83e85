/*
 * Runs a front-camera screen that identifies a person either by face or by a QR or Data Matrix
 * code, depending on cameraType and on preferences. Face updates fill a smile history and start a
 * countdown; when it ends, processSmileHistory may take a picture. The picture is rotated,
 * mirrored and scaled, then sent to the DNI check (type 4) or to a face search. The search result
 * feeds createFichaje (types 1 and 5) or login (type 3), while a scanned code goes straight to
 * createFichaje. The flags capturing, recognized and resultPending are shared between detector
 * threads and the UI thread and let one result be acted on; closeCamera releases everything and
 * shows the previous fragment.
 */
package com.cylevel.desktop_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.amazonaws.services.rekognition.model.Face;
import com.amazonaws.services.rekognition.model.FaceMatch;
import com.amazonaws.services.rekognition.model.Image;
import com.amazonaws.services.rekognition.model.SearchFacesByImageRequest;
import com.amazonaws.services.rekognition.model.SearchFacesByImageResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.face.FaceDetector;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.api.ApiClient;
import com.cylevel.desktop_android.callback.PairConsumer;
import com.cylevel.desktop_android.callback.ResponseListener;
import com.cylevel.desktop_android.camera.CameraSourcePreview;
import com.cylevel.desktop_android.camera.FaceGraphic;
import com.cylevel.desktop_android.camera.GraphicOverlay;
import com.cylevel.desktop_android.model.Contract;
import com.cylevel.desktop_android.model.KeyValue;
import com.cylevel.desktop_android.services.FaceCollectionService;
import com.cylevel.desktop_android.utils.AnimationHelper;
import com.cylevel.desktop_android.utils.ApiErrorHandler;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.AppPreferences;
import com.cylevel.desktop_android.utils.AppUtils;
import com.cylevel.desktop_android.utils.CountdownTimer;
import com.cylevel.desktop_android.utils.DialogUtils;
import com.cylevel.desktop_android.utils.ErrorReporter;
import com.cylevel.desktop_android.utils.MessageConstants;
import com.cylevel.desktop_android.utils.ScreenUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmileCameraFragment extends Fragment {


    /**
     * Built in startDetectors and set to null by releaseCamera or by a failed start; the capture
     * code checks it for null.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private android.os.Handler mHandler = new android.os.Handler();
    /**
     * capturing is true from the start of a countdown until a picture arrives or the face is lost.
     * recognized turns true at the first capture or scan. resultPending blocks new countdowns and
     * scans once a result is being handled. showingHint records whether the activity's camera
     * timer is running. contractPicked marks that the DNI prompt has opened.
     */
    private boolean faceDetected, smiling, capturing, recognized, showingHint, contractPicked, resultPending;
    /**
     * Created lazily by showProgress and reused afterwards.
     */
    private AlertDialog progressDialog;
    /**
     * Timer that delays processSmileHistory; onMissing cancels it when the face is lost.
     */
    private android.os.CountDownTimer countDownTimer;
    /**
     * On-screen counter, created only for cameraType 4.
     */
    private CountdownTimer progressCounter;
    /**
     * Filled once in onCreate(Bundle). When it is null, the clock-in sends "0" for both coordinates.
     */
    private Location location = null; // Last saved
    /**
     * One entry per face update, 1 when smiling and 0 otherwise; onMissing replaces it with an
     * empty list.
     */
    private ArrayList<Integer> recentSmileHistory;
    /**
     * Set from the arguments in onCreate; it selects the detectors, the countdown length and what
     * happens to the result.
     */
    private int cameraType;
    /**
     * When true, a capture needs a current smile plus enough smile history, and the face graphics
     * show labels.
     */
    private boolean advancedRecognition;
    private ImageView overlayImage;
    /**
     * Last identifier passed to createFichaje or login by handleRecognizedData.
     */
    private String qrOrDniData;
    /**
     * Inflated in onCreateView before setupViews and startDetectors, both of which look up their
     * views from it.
     */
    private View rootView;

    /**
     * A fragment needs a public no-argument constructor so the platform can recreate it; arguments
     * reach it through newInstance instead.
     */
    public SmileCameraFragment(){
        recentSmileHistory = new ArrayList<>();
        capturing = false;
        resultPending = false;
        recognized = false;
        advancedRecognition = false;
        cameraType = 0;
        smiling = false;
        showingHint = true;
        contractPicked = false;
        qrOrDniData =null;
    }

    /**
     * Builds the detectors enabled for cameraType, wraps them in a MultiDetector that feeds a
     * single CameraSource, starts the camera 100 ms later and mutes the system stream. It must run
     * after setupViews, because the face trackers read mGraphicOverlay and startCameraSource uses
     * mPreview.
     */
    private void startDetectors(){
        try{
            if(getActivity()==null) return;
            FaceDetector.Builder faceDetectorBuilder = new FaceDetector.Builder(getActivity());
            // All classifications are needed for the smile and eye-open probabilities read in
            // FaceTracker.onUpdate; prominent-face-only mode limits tracking to the main face.
            faceDetectorBuilder.setClassificationType(FaceDetector.ALL_CLASSIFICATIONS);
            faceDetectorBuilder.setProminentFaceOnly(true);
            FaceDetector faceDetector = faceDetectorBuilder.build();
            // The face detector is built every time. It only gets a processor, and is only added
            // below, when face detection is enabled; a detector that is not added is released.
            if(isFaceDetectionEnabled()){
                faceDetector.setProcessor(new MultiProcessor.Builder<com.google.android.gms.vision.face.Face>(new com.cylevel.desktop_android.fragments.SmileCameraFragment.FaceTrackerFactory()).build());
                if (!faceDetector.isOperational()) {
                    Log.w("CamaraSmileFragment", "Face detector dependencies are not yet available.");
                }
            }

            BarcodeDetector.Builder qrCodeDetectorBuilder = new BarcodeDetector.Builder(getActivity());
            // The two format flags are ORed together, so both QR codes and Data Matrix codes are
            // reported.
            qrCodeDetectorBuilder.setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX);
            BarcodeDetector qrCodeDetector = qrCodeDetectorBuilder.build();

            if(!qrCodeDetector.isOperational()){
                Log.w("CamaraSmileFragment", "QR detector dependencies are not yet available.");
            }

            if(isQrDetectionEnabled()) {
                qrCodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                    @Override
                    public void release() {

                    }
                    // Runs on the detector thread for every processed frame, and only the first
                    // item of a frame is used.
                    @Override
                    public void receiveDetections(Detector.Detections<Barcode> detections) {
                        if(resultPending) {
                            return;
                        }

                        final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                        if (qrCodes.size() > 0) {
                            AppLogger.log("CamaraSmileFragment", "QR Detection");
                            final Barcode qrCode = qrCodes.valueAt(0);

                            if(getActivity()==null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because several frames can
                                    // queue this runnable before the first one sets resultPending;
                                    // only that first one goes on.
                                    if (qrCode == null || qrCode.rawValue == null || resultPending) return;

                                    AppLogger.log("CamaraSmileFragment", "QR: " + qrCode.rawValue);
                                    // Set before the request so that later frames and face
                                    // countdowns are ignored.
                                    resultPending = true;
                                    recognized = true;

                                    createFichaje(qrCode.rawValue, null, "api/mostrador/create-fichaje-user");
                                }
                            });
                        }
                    }

                });
            }

            MultiDetector multiDetector;
            // With both enabled, the two detectors share the camera frames. With only face
            // detection, the unused code detector is released. Otherwise only the code detector is
            // added and the face detector is released.
            if (isFaceDetectionEnabled() && isQrDetectionEnabled()) {
                MultiDetector.Builder multiDetectorBuilder = new MultiDetector.Builder();
                multiDetectorBuilder.add(faceDetector);
                multiDetectorBuilder.add(qrCodeDetector);
                multiDetector = multiDetectorBuilder.build();
            } else if (isFaceDetectionEnabled()) { //Only FaceDetector
                qrCodeDetector.release();
                MultiDetector.Builder multiDetectorBuilder = new MultiDetector.Builder();
                multiDetectorBuilder.add(faceDetector);
                multiDetector = multiDetectorBuilder.build();
            } else { //Only QRDetector
                faceDetector.release();
                MultiDetector.Builder multiDetectorBuilder = new MultiDetector.Builder();
                multiDetectorBuilder.add(qrCodeDetector);
                multiDetector = multiDetectorBuilder.build();
            }

            CameraSource.Builder builder = new CameraSource.Builder(getActivity(), multiDetector);
            // These are requested values; the camera may choose another preview size, which
            // rotateBitmap reads back through getPreviewSize.
            builder.setRequestedPreviewSize(640, 480);
            builder.setFacing(CameraSource.CAMERA_FACING_FRONT);
            builder.setRequestedFps(30.0f);
            builder.setAutoFocusEnabled(true);

            mCameraSource = builder.build();

            // The Handler belongs to the calling thread's looper, so startCameraSource runs on
            // that thread 100 ms after the detectors are wired.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCameraSource();
                }
            }, 100);

            // closeCamera unmutes the stream again.
            muteAudio(true);
        }catch(Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts the capture delay once per face session. capturing stays true until a picture is
     * taken or the face is lost, so the calls that arrive with each face update are ignored
     * meanwhile. The default delay is 750 ms; type 4 waits 2800 ms and shows a 3-second counter.
     */
    private void startCountdown(){
        if(capturing) return;
        capturing = true;
        int timeLeft = 750;
        if(cameraType == 4){
            timeLeft = 2800;
            progressCounter = new CountdownTimer(rootView.findViewById(R.id.hint_counter), 3);
            progressCounter.start();
        }

        // Ticks every 100 ms go unused; only onFinish acts.
        countDownTimer = new CountDownTimer(timeLeft,100){
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The counter is cleared before evaluation, whatever processSmileHistory then
                // decides.
                if(progressCounter != null) progressCounter.clear();
                processSmileHistory();
            }
        }.start();
    }

    /**
     * Sizes the close button, the preview and the hint overlay from the screen size and
     * orientation; any exception is only logged.
     */
    private void setupViews(){
        if(getActivity()==null) return;
        try{
            mPreview = rootView.findViewById(R.id.preview);

            FrameLayout cameraPreview = rootView.findViewById(R.id.camerapreview);
            mGraphicOverlay = rootView.findViewById(R.id.faceOverlay);

            ImageView close_camera = rootView.findViewById(R.id.clock_header_close);
            overlayImage  = rootView.findViewById(R.id.overlay_image_view);


            // Large screens get a fixed 100x100 px close button.
            if(ScreenUtils.isLargeScreen( getActivity())) {
                FrameLayout.LayoutParams layoutParamsClose = (FrameLayout.LayoutParams) close_camera.getLayoutParams();
                layoutParamsClose.width = 100;
                layoutParamsClose.height = 100;
                close_camera.setLayoutParams(layoutParamsClose);
            }

            close_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeCamera();
                }
            });

            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cameraPreview.getLayoutParams();
                // The preview takes 3/4 of the screen width, e.g. 1280 → 640 + 320 = 960 px.
                layoutParams.width = ScreenUtils.getScreenWidth(getActivity())/2 + ScreenUtils.getScreenWidth(getActivity())/4;
                cameraPreview.setLayoutParams(layoutParams);

                FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) overlayImage.getLayoutParams();
                // In landscape the hint overlay is 3/8 of the width and 9/16 of the height, e.g.
                // 1280x800 → 320 + 160 = 480 by 400 + 50 = 450 px.
                lparam.width = ScreenUtils.getScreenWidth(getActivity()) / 4 + (ScreenUtils.getScreenWidth(getActivity()) / 8);
                lparam.height = ScreenUtils.getScreenHeight(getActivity())/2 + (ScreenUtils.getScreenHeight(getActivity())/16);
                overlayImage.setLayoutParams(lparam);
            } else {
                FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) overlayImage.getLayoutParams();
                // In portrait it is 2/3 of the width and 7/12 of the height, e.g. 720x1280 → 360 +
                // 120 = 480 by 640 + 106 = 746 px, using integer division.
                lparam.width = ScreenUtils.getScreenWidth(getActivity()) / 2 + (ScreenUtils.getScreenWidth(getActivity()) / 6);
                lparam.height = ScreenUtils.getScreenHeight(getActivity())/2 + (ScreenUtils.getScreenHeight(getActivity())/12);
                overlayImage.setLayoutParams(lparam);
            }
        } catch (Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds a new Rekognition client on each call, with Cognito caching credentials from the
     * identity pool and region in MessageConstants.
     */
    private AmazonRekognition createRekognitionClient(){
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getActivity(),
                MessageConstants.identityPoolId,
                MessageConstants.awsRegion
        );

        AmazonRekognition client = new AmazonRekognitionClient(credentialsProvider);
        // Requests from this client go to the us-west-2 region set here.
        client.setRegion(Region.getRegion("us-west-2"));

        return client;
    }

    /**
     * Types 1, 3 and 4 always detect faces; type 5 does so only when the
     * FICHAJE_RECONOCIMIENTO_FACIAL preference is true.
     */
    private boolean isFaceDetectionEnabled(){
        return (cameraType == 1
                    || cameraType == 3
                    || cameraType == 4
                    || (cameraType == 5
                        && AppPreferences.getInstance(getActivity()).readBoolean("FICHAJE_RECONOCIMIENTO_FACIAL")));
    }

    /**
     * Type 2 always scans codes; type 5 does so only when the FICHAJE_QR preference is true.
     */
    private boolean isQrDetectionEnabled(){
        return (cameraType == 2
                    || (cameraType == 5
                    && AppPreferences.getInstance(getActivity()).readBoolean("FICHAJE_QR")));
    }

    /**
     * MultiProcessor calls create for each newly tracked face and routes that face's later events
     * to the returned tracker.
     */
    private class FaceTrackerFactory implements MultiProcessor.Factory<com.google.android.gms.vision.face.Face> {
        @Override
        public Tracker<com.google.android.gms.vision.face.Face> create(com.google.android.gms.vision.face.Face face) {
            return new com.cylevel.desktop_android.fragments.SmileCameraFragment.FaceTracker(mGraphicOverlay);
        }
    }

    /**
     * Callbacks run on the detector thread, so view changes are posted to the UI thread, while the
     * flags and the smile history are written directly.
     */
    private class FaceTracker extends Tracker<com.google.android.gms.vision.face.Face> {
        private GraphicOverlay mOverlay;
        private FaceGraphic mFaceGraphic;
        public FaceTracker(GraphicOverlay overlay){
            mOverlay = overlay;
            try{
                // If this fails, mFaceGraphic stays null and later calls on it throw inside their
                // own try blocks, where the exceptions are logged.
                mFaceGraphic = new FaceGraphic(overlay);
            } catch (Exception e) {
                AppLogger.log("CamaraSmileFragment", e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Labels appear only in advanced recognition mode.
         */
        @Override
        public void onNewItem(int id, com.google.android.gms.vision.face.Face face) {
            super.onNewItem(id, face);
            try{
                mFaceGraphic.setShowLabels(advancedRecognition);
                mFaceGraphic.setFaceId(id);
            } catch (Exception e) {
                AppLogger.log("CamaraSmileFragment", e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Called for each frame in which the tracked face is found.
         */
        @Override
        public void onUpdate(Detector.Detections<com.google.android.gms.vision.face.Face> detectionResults, com.google.android.gms.vision.face.Face face) {
            super.onUpdate(detectionResults,face);
            if(getActivity()==null) return;
            try{
                mOverlay.add(mFaceGraphic);

                faceDetected = true;
                // Strictly above 0.8: a probability of 0.81 counts as a smile, 0.8 does not.
                smiling = (face.getIsSmilingProbability() > .8);

                // The oldest entry is dropped once the size is over 25, before adding, so the list
                // holds at most 26 entries: 26 → 25 → 26.
                if(recentSmileHistory.size() > 25)
                    recentSmileHistory.remove(0);

                if(smiling)
                    recentSmileHistory.add(1);
                else
                    recentSmileHistory.add(0);

                if(face.getIsLeftEyeOpenProbability() > .85 && face.getIsRightEyeOpenProbability() > .85)
                {
                    // Both eyes open: no action is taken
                }

                // Posted on every update while no result is pending; startCountdown ignores the
                // calls while a countdown runs.
                if(!resultPending) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCountdown();
                        }
                    });
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlayImage.setVisibility(View.GONE);
                    }
                });

                mFaceGraphic.setSmiling(smiling);
                mFaceGraphic.setFace(face);

                // The first update after the hint cancels the activity's camera timer, and
                // onMissing restarts it.
                if(showingHint) {
                    ModulosActivity.instance.cancelCameraTimer();
                    showingHint = false;
                }
            } catch (Exception e) {
                AppLogger.log("CamaraSmileFragment", e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Called when the tracked face is absent from a frame; it resets the capture state so the
         * next face starts over.
         */
        @Override
        public void onMissing(Detector.Detections<com.google.android.gms.vision.face.Face> detectionResults) {
            super.onMissing(detectionResults);
            try{
                mOverlay.remove(mFaceGraphic);
                if(getActivity()==null) return;
                faceDetected = false;
                // Smile evidence restarts from an empty list when a face comes back.
                recentSmileHistory = new ArrayList<>();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlayImage.setVisibility(View.VISIBLE);
                    }
                });
                if(!showingHint) {
                    ModulosActivity.instance.startCameraTimer();
                    showingHint = true;
                }
                // Clearing capturing and cancelling the timer lets the next face update start a
                // new countdown.
                capturing = false;
                if(countDownTimer != null)
                    countDownTimer.cancel();
                if(progressCounter != null){
                    // Once the DNI prompt has opened, the counter is set to 0 instead of being
                    // cleared.
                    if(contractPicked){
                        progressCounter.setSeconds(0);
                    } else{
                        progressCounter.clear();
                    }
                }
            } catch (Exception e) {
                AppLogger.log("CamaraSmileFragment", e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Called when tracking of this face ends; it removes the graphic and shows the hint image
         * again.
         */
        @Override
        public void onDone() {
            super.onDone();
            try{
                mOverlay.remove(mFaceGraphic);
                if(getActivity()!=null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlayImage.setVisibility(View.VISIBLE);
                        }
                    });
            } catch (Exception e) {
                AppLogger.log("CamaraSmileFragment", e.getMessage());
                e.printStackTrace();
            }
        }
    }



    /**
     * Checks Play Services and shows the platform error dialog if they are unavailable, but still
     * tries to start. If the preview fails to start, the source is released and set to null, so
     * processSmileHistory will not take pictures.
     */
    private void startCameraSource() {
        try{
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
            if (code != ConnectionResult.SUCCESS) {
                Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 0x84);
                dlg.show();
            }

            if (mCameraSource != null) {
                try {
                    mPreview.start(mCameraSource, mGraphicOverlay);
                } catch (Exception e) {
                    AppLogger.log("CamaraSmileFragment", e.getMessage());
                    e.printStackTrace();
                    mCameraSource.release();
                    mCameraSource = null;
                }
            }
        } catch (Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Turns the display rotation into a target angle, mirrors the image horizontally and scales it
     * to 450 px wide. Traced: display 0° → (360 − (0 − 90)) % 360 = 90 → target 270; 90° → 0 → 0;
     * 180° → 270 → 90; 270° → 180 → 180.
     */
    private Bitmap rotateBitmap(Bitmap image) {
        final int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int rotation=0;
        switch (displayRotation){
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }


        final int correctedRotation = (360 - (rotation - 90)) % 360;
        int targetRotation = 0;
        switch (correctedRotation){
            case 270:
                targetRotation = 90;
                break;
            case 180:
                targetRotation = 180;
                break;
            case 90:
                targetRotation = 270;
                break;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(targetRotation,(float)image.getWidth()/2,(float)image.getHeight()/2);
        matrix.postScale(-1,1,(float)image.getWidth()/2,(float)image.getHeight()/2); //Flipping

        final int destinationWidth = 450;
        // The height follows the preview aspect ratio: with 640x480, 640 / 480 × 450 = 600, so the
        // capture is scaled to 450x600 before the matrix is applied.
        final int destinationHeight = (int)(((float)mCameraSource.getPreviewSize().getWidth() / mCameraSource.getPreviewSize().getHeight())*destinationWidth);
        image = android.graphics.Bitmap.createScaledBitmap(image,destinationWidth,destinationHeight,true);

        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }

    /**
     * Runs when the countdown ends. It copies the history, because detector callbacks keep
     * changing it, counts smiling and non-smiling entries, and decides whether to take a picture.
     */
    private void processSmileHistory(){
        try{
            if(recentSmileHistory == null) return;
            ArrayList<Integer> tempSmileHistory = new ArrayList<>(recentSmileHistory);

            int totalSmileTime = 0;
            int totalNoSmileTime = 0;
            int contSmile = 0;
            int contNoSmile = 0;

            int maxSmileTime = 0;
            int maxNoSmileTime = 0;

            for (Integer sm : tempSmileHistory) {
                if (sm == 1)
                    totalSmileTime++;
                else
                    totalNoSmileTime++;

                if (sm == 1)
                    contSmile++;
                else {
                    if (contSmile > maxSmileTime)
                        maxSmileTime = contSmile;
                    contSmile = 0;
                }

                if (sm == 0)
                    contNoSmile++;
                else {
                    if (contNoSmile > maxNoSmileTime)
                        maxNoSmileTime = contNoSmile;
                    contNoSmile = 0;
                }
            }

            // Both counts matter: 18 smiles with 8 non-smiles passes, while 20 smiles with 3
            // non-smiles fails, since more than 5 non-smiling entries are also required.
            boolean seemsRecognizable = totalSmileTime > 15 && totalNoSmileTime > 5;

            // Without advanced recognition every finished countdown captures; with it, the face
            // must be smiling now and the history must pass. recognized allows a single capture.
            // When the condition fails, capturing stays true, so a new countdown waits for
            // onMissing.
            if(mCameraSource != null && (!advancedRecognition || (smiling && seemsRecognizable)) && !recognized){
                recognized = true;
                mCameraSource.takePicture(null, new CameraSource.PictureCallback() {
                    // Receives the JPEG bytes. capturing resets, and resultPending blocks further
                    // countdowns and scans while the image is decoded and rotated here, before the
                    // UI thread shows progress and sends it.
                    @Override
                    public void onPictureTaken(byte[] bytes) {
                        capturing = false;

                        if(getActivity()==null) return;

                        resultPending = true;
                        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        final Bitmap rotatedImage = rotateBitmap(image);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(true);
                                sendFaceImage(rotatedImage);
                            }
                        });

                    }
                });
            }
        } catch (Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Type 4 asks for a DNI and hands the image to checkDni, and an empty answer closes the
     * camera. Types 1, 3 and 5 first search the current collection. Text responses show the error
     * and close the camera. Other types send nothing.
     */
    private void sendFaceImage(final Bitmap image){
        if(cameraType == 4){
            contractPicked = true;
            DialogUtils.getInstance().showTextPromptDialog(getActivity(), new PairConsumer() {
                @Override
                public void accept(KeyValue dni) {
                    if(getActivity()==null) return;
                    if(dni == null){
                        closeCamera();
                        return;
                    }
                    AnimationHelper.getInstance().hideKeyboard(getActivity());

                    checkDni(image, dni.getValue());
                }
            });
        } else if(cameraType == 1
                || cameraType == 3
                || (cameraType == 5)) {
            //Search face in new Collection
            String newCollectionId = FaceCollectionService.getCollectionId(getActivity(), "CamaraSmileFragment");
            FaceCollectionService.searchFace(getActivity(), image, newCollectionId, new ResponseListener() {
                @Override
                public void onBinaryResponse(int status, String PK, byte[] bytes) {
                    if (status == 200) {
                        // A 200 with an empty PK means no match in the current collection, so the
                        // older collection is searched next; a non-empty PK is used as the
                        // identifier. Other binary statuses do nothing.
                        if (PK.isEmpty()) {
                            searchFaceInCollection(image);
                        } else {
                            handleRecognizedData(PK);
                        }
                    }
                }

                @Override
                public void onTextResponse(int status, String key, String text) {
                    showError(status, key, text);
                }
            });
        }
    }

    /**
     * Searches the older collection with Rekognition. The image is converted and the client built
     * on the calling thread; the blocking SDK call then runs on a new thread, since Android does
     * not allow network calls on the main thread.
     */
    private void searchFaceInCollection(final Bitmap image){
        if(getActivity() ==null) return;
        try{
            final Image rekognitionImage = toRekognitionImage(image);
            final AmazonRekognition amazonRekognitionClient = createRekognitionClient();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(getActivity() == null) return;

                    String collectionId = FaceCollectionService.getCollectionId(getActivity(), "CamaraSmileFragment");
                    String oldCollectionId = FaceCollectionService.getOldCollectionId(getActivity(), "CamaraSmileFragment");

                    SearchFacesByImageRequest searchFacesByImageRequest =  new SearchFacesByImageRequest();
                    searchFacesByImageRequest.setCollectionId(oldCollectionId);
                    // Only matches with at least 95% similarity are returned, and at most one of
                    // them.
                    searchFacesByImageRequest.setFaceMatchThreshold(95F);
                    searchFacesByImageRequest.setMaxFaces(1);
                    searchFacesByImageRequest.setImage(rekognitionImage);

                    int reportStatus = 0; //Report message / exception or not
                    try{
                        SearchFacesByImageResult searchFacesByImageResult = amazonRekognitionClient.searchFacesByImage(searchFacesByImageRequest);
                        List<FaceMatch> faceImageMatches = searchFacesByImageResult.getFaceMatches();
                        // With no match, reportStatus becomes 1 and the throw reaches the shared
                        // error path, which then skips reporting an exception and builds the key
                        // with null.
                        if (faceImageMatches.size() == 0) {
                            reportStatus = 1; //No face images detected
                            throw new Exception();
                        }
                        ErrorReporter.reportMessage("searchFacesByImage", searchFacesByImageResult.toString());
                        for(FaceMatch faceMatch : faceImageMatches){
                            final Face face = faceMatch.getFace();
                            Log.d("CamaraSmileFragment", "ImageId: "+face.getExternalImageId());
                            // The first match's external image id and the new capture go to
                            // replaceFace for the current collection. Any binary answer continues
                            // with that id, and the return stops after the first match.
                            FaceCollectionService.replaceFace(getActivity(), image, face.getExternalImageId(), collectionId, new ResponseListener(){
                                @Override
                                public void onBinaryResponse(int status, String PK, byte[] bytes) {
                                    handleRecognizedData(face.getExternalImageId());
                                }

                                @Override
                                public void onTextResponse(int status, String key, String text) {
                                    showError(status, key, text);
                                }
                            });
                            return;
                        }
                    } catch(Exception e){
                        // Error code 6 serves both as the code inside the key and as the status
                        // shown.
                        final String key = ApiErrorHandler.buildKey("searchFacesByImage", 6,
                                reportStatus == 1 ? null : ErrorReporter.reportException(e));
                        if(getActivity() ==null) return;
                        String errorMessage = getString(R.string.err_no_face_picture_found_for_cloning);
                        showError(6, key, errorMessage);
                    }
                }
            }).start();

        } catch (Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and wraps the bytes in a Rekognition Image.
     */
    private Image toRekognitionImage(Bitmap image){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        ByteBuffer buffer = ByteBuffer.wrap(outputStream.toByteArray());
        Image rekognitionImage = new Image();
        rekognitionImage.setBytes(buffer);
        return rekognitionImage;
    }


    /**
     * Called from detector, network and worker threads, so the work is posted to the UI thread.
     * Types 1 and 5 send the identifier to create-fichaje-user, and type 3 closes the camera first
     * and then logs in with it. For any other type the identifier is only stored.
     */
    private void handleRecognizedData(final String data){
        final Activity activity = getActivity();
        if(activity ==null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                qrOrDniData = data;
                if(cameraType == 1) {
                    createFichaje(qrOrDniData, null, "api/mostrador/create-fichaje-user");
                } else if(cameraType == 5) {
                    createFichaje(qrOrDniData, null, "api/mostrador/create-fichaje-user");

                } else if (cameraType == 3){
                    closeCamera();
                    ModulosActivity.instance.login(qrOrDniData);
                }
            }
        });
    }

    /**
     * The activity is taken before posting, so the error dialog uses the one that was current at
     * call time.
     */
    private void showError(final int status, final String key, final String text){
        final Activity activity = getActivity();
        if(activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApiErrorHandler.showError(activity, status, key, text);
                closeCamera();
            }
        });
    }

    /**
     * Returns silently when offline, leaving resultPending set and the camera open. Otherwise it
     * posts the dni as data to check-dni, and DniCheckListener carries the dni and the image
     * through the rest of the flow.
     */
    private void checkDni(Bitmap image, final String dni){
        if(getActivity() ==null) return;
        boolean networkEnabled = AppUtils.getInstance().isNetworkAvailable(getActivity(), true);
        if(!networkEnabled)
            return;
        HashMap<String, String> params = new HashMap<>();
        params.put("data", dni);

        new ApiClient(getActivity()).requestWithParams("api/mostrador/check-dni", params, true, 1, new com.cylevel.desktop_android.fragments.DniCheckListener(this, dni, image));

    }


    /**
     * Package-private so that the callback classes in this package can send follow-up requests.
     * Progress shows only after the network check passes, and pausa_id is added only when one is
     * given.
     */
    void createFichaje(final String pk, final String pausaId, final String url){
        if(getActivity()==null) return;
        boolean networkEnabled = AppUtils.getInstance().isNetworkAvailable(getActivity(), true);
        if(!networkEnabled)
            return;
        showProgress(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("data", pk);
        if(pausaId != null)
            params.put("pausa_id", pausaId);

        String lat = "0", lng = "0";
        if(location != null){
            lat = String.valueOf(location.getLatitude());
            lng = String.valueOf(location.getLongitude());
        }
        params.put("latitud", lat);
        params.put("longitud", lng);

        // FichajeCallback keeps url and pk so the response can be routed to the next step.
        new ApiClient(getActivity()).requestWithParams(url, params, true, 1, new com.cylevel.desktop_android.fragments.FichajeCallback(this, url, pk));
    }

    /**
     * The chosen contract's key becomes the data of a create-fichaje-contrato request, and later
     * the contract that FichajeContratoPausaCallback sends again.
     */
    void showContractPicker(ArrayList<Contract> contracts){
        showProgress(false);
        DialogUtils.getInstance().showItemListDialog(getActivity(), contracts, new PairConsumer() {
            @Override
            public void accept(KeyValue contract) {
                createFichaje(String.valueOf(contract.getKey()),null, "api/mostrador/create-fichaje-contrato");
            }
        });
    }

    /**
     * Shared exit for every outcome. Releasing, unmuting, hiding progress and restarting the
     * activity's recording share one try block. Showing the previous fragment sits outside it, so
     * it runs even when an earlier step throws.
     */
    public void closeCamera(){
        try{
            releaseCamera();
            muteAudio(false);
            showProgress(false);

            ModulosActivity.instance.startRecording();
        }catch(Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }

        if(ModulosActivity.instance != null){
            ModulosActivity.instance.showPreviousFragment();
        }
    }

    /**
     * True from the first capture or code scan onward; nothing in this class sets it back to
     * false.
     */
    public boolean isRecognized() {
        return recognized;
    }

    /**
     * Stops and releases the preview before releasing the source. Both fields are then set to
     * null, so later calls skip them and a second release does nothing.
     */
    public void releaseCamera(){
        try{
            if (mPreview != null) {
                mPreview.stop();
                mPreview.release();
            }
            if (mCameraSource != null) {
                try{ mCameraSource.release(); } catch (NullPointerException e){
                    //Just in case there were errors, this ensures camera is always released
                } //Force-releasing camera.
            }
            mPreview = null;
            mCameraSource = null;

        } catch (Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The loading dialog is created once, with the activity that is current at that moment, and is
     * only shown or hidden afterwards; hiding does nothing when it is not showing.
     */
    void showProgress(boolean show){
        if(show) {
            if(progressDialog == null){
                progressDialog = DialogUtils.getInstance().showLoadingDialog(getActivity(), getString(R.string.msg_wait_few_moments), null, false, null);
            } else if(!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }
        else
        {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Mutes or unmutes the system stream without showing volume UI (flags 0); with no activity
     * attached the call fails with an exception that is only logged.
     */
    public void muteAudio(boolean mute)
    {
        try{
            AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, 
                                                        mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);

        } catch (Exception e) {
            AppLogger.log("CamaraSmileFragment", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * cameraType travels in the arguments under "TIPO_CAMARA" and is read back in onCreate(Bundle).
     */
    public static SmileCameraFragment newInstance(int cameraType){
        SmileCameraFragment fragment = new SmileCameraFragment();
        Bundle args = new Bundle();
        args.putInt("TIPO_CAMARA", cameraType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before onCreateView, so cameraType, location and advancedRecognition are ready when the
     * detectors are built. Advanced recognition applies only to types 1 and 5, and
     * ModulosActivity.instance must exist here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null)
            cameraType = getArguments().getInt("TIPO_CAMARA");

        if(getActivity() !=null) {
            location = ModulosActivity.instance.getLastLocation();
            advancedRecognition = AppPreferences.getInstance(getActivity()).readBoolean("RECONOCIMIENTO_AVANZADO") && (cameraType == 1 || cameraType == 5);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.faceview, container, false);

        // setupViews must come first, because startDetectors and the trackers it creates rely on
        // mPreview, mGraphicOverlay and overlayImage.
        setupViews();
        startDetectors();

        AppPreferences.getInstance(getActivity()).readFloat("DURACION_MENSAJES");

        return rootView;
    }
}
