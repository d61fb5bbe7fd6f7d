/*
 * An empty support-library fragment with no view or behavior.
 */
package com.pelletia.jusgo.fragment;

import android.support.v4.app.Fragment;

public class TimeFrag extends Fragment {

}
