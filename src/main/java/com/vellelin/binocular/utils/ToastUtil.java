/*
 * Shows short, bottom-centered toasts through one static Toast; init must supply the context
 * first.
 */
package com.vellelin.binocular.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
	private static Context context;
	private static Toast toast;
	/**
	 * context 上下文
	 * */
	public static void init(Context cxt){
		ToastUtil.context = cxt;
	}
	/**
	 * 吐司
	 * @param msg 显示文字
	 * */
	public static void showToast(String msg){
		// Cancelling the previous toast keeps only the latest message on screen instead of queuing
		// them.
		if(toast!=null){
			toast.cancel();
		}
		toast = Toast.makeText(context, msg,Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
		toast.setText(msg);
		toast.show();
	}
}
