/*
 * Draws one tracked face on a GraphicOverlay as a rounded box with an optional smile label and,
 * when enabled, cartoon eyes over the detected eye points. A detector thread calls setFace, which
 * stores the Face and, if the MOSTRAR_FILTROS preference is true, converts it into a FaceData; it
 * then asks the overlay to repaint. The UI thread later calls draw, which reads each volatile
 * field once so a frame is never mixed with the next one. Coordinates stay in detection space
 * until draw maps them through the overlay's translate and scale helpers.
 */
package com.cylevel.desktop_android.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.AppPreferences;

import java.util.HashMap;
import java.util.Map;

public class FaceGraphic extends GraphicOverlay.Graphic {

    /**
     * Last value passed to setSmiling; it only chooses which label draw writes.
     */
    private boolean smiling = false;

    // Cores do retângulo (sorrindo / neutro)
    private int neutralColor;
    private int smilingColor;

    private Context context;

    /**
     * Off by default; while false, setSmiling keeps the box neutral and draw writes no label.
     */
    private boolean showLabels;

    // Labels para cada estado, logo acima do retângulo
    private final String notSmilingLabel;
    private final String smilingLabel;

    // Paint para desenhar o retângulo e o texto
    private Paint boxPaint;

    // Face detectada
    private volatile Face face;

    // Dados extraídos da face
    private volatile FaceData faceData;

    // --- Sub-paints ---
    private Paint textPaint;
    private Paint strokePaint;

    // Paints para desenhar os olhos
    private Paint leftEyePaint;
    private Paint rightEyePaint;
    private Paint outlinePaint;
    private Paint facePaint;

    // Drawable dos óculos
    private Drawable glassesDrawable;

    // Últimos estados válidos (usados quando o detector não informa o estado)
    private boolean lastLeftEyeOpen = true;
    /**
     * Both carried eye states start open, so a face whose first frames give no eye score is drawn
     * with open eyes; toFaceData updates them only from real scores, and they persist across
     * frames.
     */
    private boolean lastRightEyeOpen = true;

    // Offsets relativos ao tamanho da face para landmarks ausentes
    private Map<Integer, PointF> landmarkOffsets = new HashMap<>();

    /**
     * Reads labels, colours and sizes from the overlay's resources once, so the overlay must
     * already have a Context; boxPaint serves both the rectangle stroke and the label text, at a
     * fixed 35px text size.
     */
    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);

        Resources resources = overlay.getContext().getResources();
        notSmilingLabel = resources.getString(R.string.not_smiling);
        smilingLabel = resources.getString(R.string.smiling);

        // Paint para o retângulo e o texto
        boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(1.5f);
        boxPaint.setTextSize(35);
        boxPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        context = overlay.getContext();

        smilingColor = context.getResources().getColor(R.color.colorSmiling);
        neutralColor = context.getResources().getColor(R.color.teal);
        // Set once the colour is read, so the box shows before the first setSmiling call.
        boxPaint.setColor(neutralColor);

        loadDrawables(context.getResources());
        initPaints(context.getResources());
    }

    private void loadDrawables(Resources resources) {
        resources.getDrawable(R.drawable.closed_eye);
        glassesDrawable = resources.getDrawable(R.drawable.ic_glasses);
    }

    /**
     * Builds the paints drawEyes uses: two fill colours for open eyes, facePaint as the fill of a
     * closed eye, and outlinePaint for the closed-eye line and the ring stroked around every large
     * eye.
     */
    private void initPaints(Resources resources) {
        // texto
        textPaint = new Paint();
        textPaint.setColor(resources.getColor(R.color.white));
        textPaint.setTextSize(resources.getDimension(R.dimen.facebox_name_offset));

        // contorno
        strokePaint = new Paint();
        strokePaint.setColor(resources.getColor(R.color.white));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(resources.getDimension(R.dimen.stroke_width));

        // olhos
        leftEyePaint = new Paint();
        leftEyePaint.setColor(resources.getColor(R.color.colorAccent));
        leftEyePaint.setStyle(Paint.Style.FILL);
        rightEyePaint = new Paint();
        rightEyePaint.setColor(resources.getColor(R.color.colorEye));
        rightEyePaint.setStyle(Paint.Style.FILL);

        // contorno dos olhos e preenchimento do olho fechado
        outlinePaint = new Paint();
        outlinePaint.setColor(resources.getColor(R.color.boxStroke));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(resources.getDimension(R.dimen.strokeLine));

        facePaint = new Paint();
        facePaint.setColor(resources.getColor(R.color.colorFace));
        facePaint.setStyle(Paint.Style.FILL);
    }

    public void setFaceId(int faceId) {
        // sem efeito
    }

    /**
     * The smiling colour is used only while labels are shown; with labels off the box stays
     * neutral whatever the input. Because showLabels is read here, a later setShowLabels does not
     * change the colour until the next setSmiling call.
     */
    public void setSmiling(boolean smiling) {
        this.smiling = smiling;
        if (showLabels) {
            boxPaint.setColor(smiling ? smilingColor : neutralColor);
        }
        else
            boxPaint.setColor(neutralColor);
    }

    /**
     * Called once per detector update. Both fields are set before redraw, so the repaint it
     * requests finds this face. The preference is read on every call, so toggling it takes effect
     * on the next frame; while it is false, faceData is not rebuilt.
     */
    public void setFace(Face face) {
        this.face = face;
        if (AppPreferences.getInstance(context).readBoolean("MOSTRAR_FILTROS"))
            faceData = toFaceData(face);
        redraw();
    }

    @Override
    public void draw(Canvas canvas) {
        // The volatile field is read once, so a concurrent setFace cannot swap the face between
        // the null check and its use; nothing is drawn before the first setFace.
        Face face = this.face;
        if (face == null) {
            return;
        }

        // Centre of the face box in view coordinates is position plus half the size, then mapped.
        // Example: position (100, 50), size 200×240, scale 2 and the back camera give centre (400,
        // 340) and half sizes 200 and 240.
        float centerX = translateX(face.getPosition().x + face.getWidth() / 2);
        float centerY = translateY(face.getPosition().y + face.getHeight() / 2);
        float offsetX = scaleX(face.getWidth() / 2.0f);
        float offsetY = scaleY(face.getHeight() / 2.0f);
        // A further face.getWidth()/4 is added on each side without scaling; in the example that
        // is 50, giving left 150, right 650, top 100 and bottom 580.
        float left = centerX - offsetX - (face.getWidth()/4);
        float top = centerY - offsetY;
        float right = centerX + offsetX + (face.getWidth()/4);
        float bottom = centerY + offsetY;

        // The label sits 50px above the box top and uses boxPaint, so it takes the box colour.
        if(showLabels)
            canvas.drawText(smiling?smilingLabel:notSmilingLabel, left, top - 50, boxPaint);

        canvas.drawRoundRect(
                new RectF(left, top, right, bottom),
                12, 12, boxPaint
        );

        // Eyes are drawn after the box, so they appear on top of it.
        drawLandmarks(canvas);
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    //==============================================================================================
    // Métodos para conversão de Face para FaceData
    //==============================================================================================

    private FaceData toFaceData(Face face) {
        // Builds a snapshot of the face in detection coordinates. It also updates lastLeftEyeOpen
        // and lastRightEyeOpen, so each call advances the carried eye states.
        FaceData fd = new FaceData();

        AppLogger.log("FaceGraphic", "face.getPosition(): " + face.getPosition());
        AppLogger.log("FaceGraphic", "face.getWidth(): " + face.getWidth());
        AppLogger.log("FaceGraphic", "face.getHeight(): " + face.getHeight());

        fd.setPosition(face.getPosition());
        fd.setWidth(face.getWidth());
        fd.setHeight(face.getHeight());

        // Each point is looked up by type through getLandmark and may be null when the detector
        // did not report it.
        fd.setLeftEye(getLandmark(face, Landmark.LEFT_EYE));
        fd.setRightEye(getLandmark(face, Landmark.RIGHT_EYE));

        fd.setMouthBottom(getLandmark(face, Landmark.LEFT_CHEEK));
        fd.setMouthBottom(getLandmark(face, Landmark.RIGHT_CHEEK));
        fd.setNoseBase(getLandmark(face, Landmark.NOSE_BASE));
        fd.setMouthBottom(getLandmark(face, Landmark.LEFT_EAR));
        fd.setMouthBottom(getLandmark(face, Landmark.LEFT_EAR_TIP));
        fd.setMouthBottom(getLandmark(face, Landmark.RIGHT_EAR));
        fd.setMouthBottom(getLandmark(face, Landmark.RIGHT_EAR_TIP));
        fd.setMouthLeft(getLandmark(face, Landmark.LEFT_MOUTH));
        fd.setMouthBottom(getLandmark(face, Landmark.BOTTOM_MOUTH));
        fd.setMouthRight(getLandmark(face, Landmark.RIGHT_MOUTH));

        // Smiling needs a probability strictly above 0.80; exactly 0.80, or the detector's -1 for
        // no value, counts as not smiling.
        fd.setSmiling(face.getIsSmilingProbability() > 0.80);
        fd.setLeftEyeOpen(face.getIsSmilingProbability() > 0.80);

        // For open/closed: -1.0 means the detector gave no value.
        float left = face.getIsLeftEyeOpenProbability();
        // Example: scores of 0.35 and then -1 give closed and then closed again, because the first
        // stores false in lastLeftEyeOpen and the second reuses it. A score of exactly 0.40 also
        // counts as closed.
        if (left == -1.0f) {
            fd.setLeftEyeOpen(lastLeftEyeOpen);
        } else {
            boolean leftOpen = (left > 0.40f);
            fd.setLeftEyeOpen(leftOpen);
            lastLeftEyeOpen = fd.isLeftEyeOpen();
        }

        // The right eye follows the same rule with its own carried state, so a missing score for
        // one eye never takes the other eye's state.
        float right = face.getIsRightEyeOpenProbability();
        if (right == -1.0f) {
            fd.setRightEyeOpen(lastRightEyeOpen);
        } else {
            boolean rightOpen = (right > 0.40f);
            fd.setRightEyeOpen(rightOpen);
            lastRightEyeOpen = fd.isRightEyeOpen();
        }

        return fd;
    }

    /**
     * Returns the position of the first landmark of the requested type. If none matches, it falls
     * back to landmarkOffsets: it scales a stored fraction of the face size and adds it to the
     * face corner, and it returns null when no offset is stored for that type.
     */
    private PointF getLandmark(Face face, int type) {
        for (Landmark lm : face.getLandmarks()) {
            if (lm.getType() == type) {
                return lm.getPosition();
            }
        }
        PointF offset = landmarkOffsets.get(type);
        if (offset == null) return null;
        float px = face.getPosition().x + offset.x * face.getWidth();
        float py = face.getPosition().y + offset.y * face.getHeight();
        return new PointF(px, py);
    }

    //==============================================================================================
    // Métodos para desenho dos filtros
    //==============================================================================================

    private void drawEyes(
            Canvas canvas,
            PointF leftLarge,
            float leftLargeR,
            PointF rightSmall,
            float rightSmallR,
            boolean isOpen,
            boolean wearingGlasses
    ) {
        // An open eye is a large circle at leftLarge plus a small one at rightSmall, or, with
        // wearingGlasses true, only the glasses drawable in a square 2·leftLargeR wide centred on
        // rightSmall. A closed eye is a filled large circle crossed by a horizontal line through
        // its centre. In every case the large circle's outline is stroked last, so it frames
        // whatever was drawn.
        if (isOpen) {
            // With the flag set, draw the glasses image instead of circles
            if (wearingGlasses) {
                float glassesWidth = leftLargeR * 2;
                float glassesHeight = leftLargeR * 2;
                float glassesCenterX = rightSmall.x;
                float glassesCenterY = rightSmall.y;

                // Bounds are truncated to int. Example: centre (160, 280) and radius 45 give
                // bounds (115, 235, 205, 325).
                glassesDrawable.setBounds(
                        (int) (glassesCenterX - glassesWidth / 2),
                        (int) (glassesCenterY - glassesHeight / 2),
                        (int) (glassesCenterX + glassesWidth / 2),
                        (int) (glassesCenterY + glassesHeight / 2)
                );

                glassesDrawable.draw(canvas);
            } else {
                canvas.drawCircle(leftLarge.x, leftLarge.y, leftLargeR, leftEyePaint);
                canvas.drawCircle(rightSmall.x, rightSmall.y, rightSmallR, rightEyePaint);
            }
        } else {
            // closed-eye: simple line + circle
            canvas.drawCircle(leftLarge.x, leftLarge.y, leftLargeR, facePaint);
            canvas.drawLine(leftLarge.x - leftLargeR, leftLarge.y, leftLarge.x + leftLargeR, leftLarge.y, outlinePaint);
        }
        canvas.drawCircle(leftLarge.x, leftLarge.y, leftLargeR, outlinePaint);
    }

    // Desenha os landmarks do rosto
    private void drawLandmarks(Canvas canvas) {
        // Nothing is drawn until a FaceData exists. If any point is missing, all points are logged
        // and the whole eye overlay is skipped for this frame. The volatile field is read once, so
        // every point and state below comes from the same frame even if setFace runs meanwhile.
        FaceData faceData = this.faceData;
        if (faceData == null) return;

        PointF pos = faceData.getPosition();
        PointF leftEye = faceData.getLeftEye();
        PointF rightEye = faceData.getRightEye();
        PointF noseBase = faceData.getNoseBase();
        PointF mouthLeft = faceData.getMouthLeft();
        PointF mouthBottom = faceData.getMouthBottom();
        PointF mouthRight = faceData.getMouthRight();

        if (pos == null || leftEye == null || rightEye == null || noseBase == null || mouthLeft == null || mouthBottom == null || mouthRight == null) {
            AppLogger.log("FaceGraphic", "detectPosition: " + pos);
            AppLogger.log("FaceGraphic", "detectLeftEyePosition: " + leftEye);
            AppLogger.log("FaceGraphic", "detectRightEyePosition: " + rightEye);
            AppLogger.log("FaceGraphic", "detectNoseBasePosition: " + noseBase);
            AppLogger.log("FaceGraphic", "detectMouthLeftPosition: " + mouthLeft);
            AppLogger.log("FaceGraphic", "detectMouthBottomPosition: " + mouthBottom);
            AppLogger.log("FaceGraphic", "detectMouthRightPosition: " + mouthRight);
            return;
        }

        // Transforma as coordenadas detectadas para a imagem mostrada
        PointF centerView = new PointF(translateX(pos.x), translateY(pos.y));

        // Largura e altura da face na imagem mostrada
        float viewWidth = scaleX(faceData.getWidth());
        float viewHeight = scaleY(faceData.getHeight());

        // Centros dos olhos na imagem mostrada
        PointF leftEyeView = new PointF(translateX(leftEye.x), translateY(leftEye.y));
        PointF rightEyeView = new PointF(translateX(rightEye.x), translateY(rightEye.y));

        // Estados dos olhos válidos
        boolean leftEyeOpen = faceData.isLeftEyeOpen();
        // These are already thresholded or carried-over states from toFaceData, not raw
        // probabilities.
        boolean rightEyeOpen = faceData.isRightEyeOpen();

        // Transforma os landmarks em PointFs
        PointF noseView = new PointF(translateX(noseBase.x), translateY(noseBase.y));
        PointF mouthLeftView = new PointF(translateX(mouthLeft.x), translateY(mouthLeft.y));
        PointF mouthRightView = new PointF(translateX(mouthRight.x), translateY(mouthRight.y));
        PointF mouthBottomView = new PointF(translateX(mouthBottom.x), translateY(mouthBottom.y));

        // Estado de sorriso
        boolean isSmiling = faceData.isSmiling();

        // Distância entre os olhos
        final float eyeDistanceView = (float) Math.sqrt(
                (rightEyeView.x - leftEyeView.x) * (rightEyeView.x - leftEyeView.x) +
                        (rightEyeView.y - leftEyeView.y) * (rightEyeView.y - leftEyeView.y)
        );

        // Desenha os olhos
        float leftEyeShift = 12.0f;
        // Radii scale with the on-screen distance between the two eyes, so the overlay grows as
        // the face nears the camera. Example: eyes mapped to (100, 200) and (160, 280) are 100
        // apart, which gives a large radius of 45 and a small one of 22.5; the left large circle
        // is centred 12px left of its eye, at (88, 200).
        PointF leftOffset = new PointF(leftEyeView.x - leftEyeShift, leftEyeView.y);
        float largeR = eyeDistanceView * 0.45f;
        float smallR = eyeDistanceView * 0.225f;

        // The small circle keeps the detected eye centre while the large one is shifted, and the
        // smile state decides whether glasses are drawn instead of circles.
        drawEyes(canvas, leftOffset, largeR, leftEyeView, smallR, leftEyeOpen, isSmiling);

        float rightEyeShift = 10.0f;
        // The right large circle moves 10px right, opposite to the left one, so in the example it
        // is centred at (170, 280). These shifts are in view pixels and are the same when the
        // front camera mirrors x.
        PointF rightOffset = new PointF(rightEyeView.x + rightEyeShift, rightEyeView.y);
        drawEyes(canvas, rightOffset, largeR, rightEyeView, smallR, rightEyeOpen, isSmiling);
    }

}
