/*
 * Each frame interpolates the angle linearly, builds a 3D rotation about the Y axis with a Camera,
 * and shifts that rotation so the view turns about a pivot computed from its current size.
 */
package com.cynomex.getlocus.cpsdk.old.obj;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis from fromDegrees to toDegrees; the axis stands at the
 * view's centre moved by centerX, centerY pixels.
 */
public class FlipAnimation extends Animation {

    private final View view;
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private Camera camera;

    public FlipAnimation(View view, float fromDegrees, float toDegrees, float centerX, float centerY) {
        this.view = view;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The angle is linear in time: going from 0 to 90 degrees, interpolatedTime 0.5 gives 45.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        float pivotX = view.getWidth() / 2f + centerX;
        float pivotY = view.getHeight() / 2f + centerY;
        Matrix matrix = t.getMatrix();
        // save and restore keep the rotation from building up on the Camera across frames.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before rotating and back afterwards makes the view turn
        // about the pivot rather than its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
