package com.ixvelio.kf.app;

import android.content.Context;

import com.ixvelio.kf.R;
import com.ixvelio.kf.utils.UIHelper;

/**
 * 应用程序异常类: 用于捕获异常和提示错误信息
 */
public class AppException extends Exception {

	/** 定义异常类型 */
	public final static byte TYPE_NETWORK = 0x01;
	public final static byte TYPE_HTTP_CODE = 0x02;
	public final static byte TYPE_HTTP_ERROR = 0x03;

	private byte type;
	private int code;

	private AppException(byte type, int code, Exception excp) {
		super(excp);
		this.type = type;
		this.code = code;
	}

	/**
	 * 提示友好的错误信息
	 */
	public void makeToast(Context ctx) {
		switch (type) {
		case TYPE_HTTP_CODE:
			UIHelper.ToastMessage(ctx, ctx.getString(R.string.http_status_code_error, code));
			break;
		case TYPE_HTTP_ERROR:
			UIHelper.ToastMessage(ctx, R.string.http_exception_error);
			break;
		default:
			UIHelper.ToastMessage(ctx, R.string.network_exception_error);
			break;
		}
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP_ERROR, 0, e);
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, 0, e);
	}
}
