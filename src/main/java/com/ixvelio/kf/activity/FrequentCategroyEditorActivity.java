/*
 * Adds a new frequent-sentence category or renames an existing one, and reports the outcome to the
 * calling activity. onCreate reads the op, id and cate_title extras to choose the mode and fill
 * the input. The finish button then writes through FrequentSentenceManager and sets a result code
 * carrying the category id before closing.
 */
package com.ixvelio.kf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.manager.FrequentSentenceManager;
import com.ixvelio.kf.utils.UIHelper;

/**
 * 常用语分组编辑Activity类
 */
public class FrequentCategroyEditorActivity extends BaseActivity {

	/** 操作编辑框-标题 */
	private TextView title_tv = null;
	/** 操作编辑框-输入框 */
	private EditText cate_et = null;
	/** 操作编辑框-返回按钮 */
	private ImageButton back_ib = null;
	/** 操作编辑框-确认按钮 */
	private TextView finish_tv = null;
	/** 编辑框操作类型 */
	private int operateType = OPERATE_ADD;
	/** 分组Id */
	private int cateId = -1;
	/** 新增分组操作类型 */
	public final static int OPERATE_ADD = 0;
	/** 更新分组操作类型 */
	public final static int OPERATE_MODIFY = 1;
	/** 新增分组成功 */
	public final static int RESULT_CODE_CATE_ADD_SUCCESSED = 31;
	/** 更新分组成功 */
	public final static int RESULT_CODE_CATE_UPDATE_SUCCESSED = 32;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frequent_categroy_editor_activity);
		title_tv = (TextView) findViewById(R.id.title_tv);
		cate_et = (EditText) findViewById(R.id.cate_name_et);
		back_ib = (ImageButton) findViewById(R.id.back_btn);
		finish_tv = (TextView) findViewById(R.id.finish_tv);
		back_ib.setOnClickListener(listener);
		finish_tv.setOnClickListener(listener);
		Intent intent = getIntent();
		if (null != intent) {
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				// Without extras the screen stays in add mode with cateId -1.
				operateType = bundle.getInt("op", OPERATE_ADD);
				cateId = bundle.getInt("id", -1);
				cate_et.setText(bundle.getString("cate_title"));
			}
		}
		if (OPERATE_ADD != operateType) {
			// Only modify mode changes the title; add mode keeps the title from the layout.
			title_tv.setText(getString(R.string.frequent_categroy_modify_title));
		}
	}

	/**
	 * Method Description:新增/更新分组数据
	 */
	private void onOperateCategroy() {
		// A blank or whitespace-only name shows a toast and keeps the screen open; the name that
		// gets stored is the untrimmed text.
		if ("".equals(cate_et.getText().toString().trim())) {
			UIHelper.ToastMessage(this, getString(R.string.frequent_categroy_empty_tip));
		} else {
			// Disabled before writing, so a second tap cannot submit twice while the activity is
			// finishing.
			finish_tv.setClickable(false);
			Intent intent = new Intent();
			if (OPERATE_ADD == operateType) {
				int userid = ((AppContext) getApplicationContext()).getUserId();
				// The manager returns 0 on success; the new category's id is then read back with
				// getLastCategoryInsertID and returned as cateid under result code 31.
				if (0 == FrequentSentenceManager.getFrequentSentenceManager(this).insertCategroy(userid,
						cate_et.getText().toString())) {
					intent.putExtra("cateid",
							FrequentSentenceManager.getFrequentSentenceManager(this)
								.getLastCategoryInsertID());
					setResult(RESULT_CODE_CATE_ADD_SUCCESSED, intent);
					UIHelper.ToastMessage(this, getString(R.string.operator_success_tip));
				}
				else {
					UIHelper.ToastMessage(this, getString(R.string.operator_fail_tip));
				}
			} else {
				// In modify mode with id -1 nothing is written, and the activity still finishes
				// without setting a result.
				if (-1 != cateId) {
					if (0 == FrequentSentenceManager.getFrequentSentenceManager(this)
							.updateCategroyById(cateId, cate_et.getText().toString())) {
						intent.putExtra("cateid", cateId);
						setResult(RESULT_CODE_CATE_UPDATE_SUCCESSED, intent);
						UIHelper.ToastMessage(this, getString(R.string.operator_success_tip));
					}
					else {
						UIHelper.ToastMessage(this, getString(R.string.operator_fail_tip));
					}
				}
			}
			// Finishes after any non-blank submit, whether or not it succeeded; after a failure no
			// result is set, so the caller receives RESULT_CANCELED.
			finish();
		}
	}

	/** 点击事件监听器 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.finish_tv:
				onOperateCategroy();
				break;
			default:
				break;
			}
		}
	};

}
