// Stand-in for the Tencent QQ open SDK's IUiListener (not served): the three answers of a QQ call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
