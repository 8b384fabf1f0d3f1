/* Stand-in for Leonids' ParticleSystem (not served here): takes the calls and draws no particles. */
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;
import android.view.animation.Interpolator;

public final class ParticleSystem {
    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        return this;
    }

    /**
     * Leonids' oneShot emits particles over the activity; here every argument is ignored and
     * nothing is drawn.
     */
    public void oneShot(View emitter, int numParticles, Interpolator interpolator) {
    }
}
