/*
 * An empty support-library fragment; its public no-argument constructor lets the framework
 * recreate it.
 */
package com.pelletia.jusgo.fragment;

import android.support.v4.app.Fragment;

public class SpeedFrag extends Fragment {

    public SpeedFrag() {
    }

}
