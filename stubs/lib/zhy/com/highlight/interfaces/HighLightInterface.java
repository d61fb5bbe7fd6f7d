// Stand-in for zhy's HighLightInterface: the guide's callbacks.
package zhy.com.highlight.interfaces;

import android.view.View;

import zhy.com.highlight.view.HightLightView;

/**
 * HighLight's overlay callbacks: tap, removal, show and next step.
 */
public interface HighLightInterface {

    interface OnClickCallback {
        void onClick();
    }

    interface OnRemoveCallback {
        void onRemove();
    }

    interface OnShowCallback {
        void onShow(HightLightView hightLightView);
    }

    interface OnNextCallback {
        void onNext(HightLightView hightLightView, View targetView, View tipView);
    }
}
