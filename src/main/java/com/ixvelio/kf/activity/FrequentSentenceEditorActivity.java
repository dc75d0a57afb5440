/*
 * Adds a sentence to a category, or edits an existing sentence's text and category, then returns
 * the outcome to the caller. onCreate loads every category from FrequentSentenceManager into the
 * combo box, reads the op, id and cateid extras, and fills the input from the stored sentence. The
 * finish button writes through the manager and sets a result holding the old and new category ids,
 * the sentence id and the text.
 */
package com.ixvelio.kf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.bean.FrequentCategory;
import com.ixvelio.kf.bean.FrequentSentence;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.manager.FrequentSentenceManager;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.UIHelper;
import com.ixvelio.kf.widget.ComboBox;

import java.util.ArrayList;
import java.util.List;

/**
 * 常用语编辑Activity类
 */
public class FrequentSentenceEditorActivity extends BaseActivity {

	/** 操作编辑框-标题 */
	private TextView title_tv = null;
	/** 操作编辑框-输入框 */
	private EditText sentence_et = null;
	/** 操作编辑框-返回按钮 */
	private ImageButton back_ib = null;
	/** 操作编辑框-确认按钮 */
	private TextView finish_tv = null;
	/** 操作编辑框-分组选择框 */
	private ComboBox categroy_cb = null;
	/** 编辑框操作类型 */
	private int operateType = OPERATE_ADD;
	/** 常用语Id */
	private int sentenceId = -1;
	/** 记录当前分组Id */
	private int cateId = -1;
	/** 记录原常用语所在的分组id */
	private int oldCateId = -1;
	/** 新增常用语操作类型 */
	public final static int OPERATE_ADD = 0;
	/** 更新常用语操作类型 */
	public final static int OPERATE_MODIFY = 1;
	/** 新增常用语成功 */
	public final static int RESULT_CODE_SENTENCE_ADD_SUCCESSED = 20;
	/** 更新常用语成功 */
	public final static int RESULT_CODE_SENTENCE_UPDATE_SUCCESSED = 21;
	/** 常用语分组列表对象 */
	private List<FrequentCategory> frequentCategoryList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frequent_sentence_editor_activity);
		title_tv = (TextView) findViewById(R.id.title_tv);
		finish_tv = (TextView) findViewById(R.id.finish_tv);
		back_ib = (ImageButton) findViewById(R.id.back_btn);
		sentence_et = (EditText) findViewById(R.id.sentence_et);
		categroy_cb = (ComboBox) findViewById(R.id.categroy_cb);
		frequentCategoryList = FrequentSentenceManager.getFrequentSentenceManager(this).getFrequentSentences();
		back_ib.setOnClickListener(listener);
		finish_tv.setOnClickListener(listener);
		categroy_cb.setItemClickListener(new ComboBox.ListViewItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// A combo position maps to frequentCategoryList because initComboboxData adds the
				// titles in that list's order; that list must stay unchanged while this screen is
				// open.
				cateId = frequentCategoryList.get(position).getId();
			}
		});
		initComboboxData();
		Intent intent = getIntent();
		if (null != intent) {
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				operateType = bundle.getInt("op", OPERATE_ADD);
				sentenceId = bundle.getInt("id", -1);
				// Both ids start as the passed category; only a combo pick changes cateId, so a
				// sentence whose cateId differs from oldCateId is being moved.
				cateId = oldCateId = bundle.getInt("cateid", -1);
			}
		}
		if (OPERATE_ADD != operateType) {
			// The category can be changed only when editing; adding uses the category passed in.
			categroy_cb.setEnabled(true);
			title_tv.setText(getString(R.string.frequent_editor_title));
		} else {
			categroy_cb.setEnabled(false);
		}
		if (-1 != cateId) {
			// The text is found in the stored category by matching sentenceId, not read from an
			// extra, and the combo box shows that category's title.
			FrequentCategory curCategory = FrequentSentenceManager.getFrequentSentenceManager(this)
					.getFrequentCateById(cateId);
			if (null != curCategory) {
				categroy_cb.setText(curCategory.getTitle());
				for (FrequentSentence sentence : curCategory.getSentens()) {
					if (sentence.getId() == sentenceId) {
						sentence_et.setText(sentence.getContent());
					}
				}
			}
		}
	}

	/**
	 * Method Description:初始化分组下拉选择框数据
	 */
	private void initComboboxData() {
		// Titles are added in list order, which the item listener relies on to turn a position
		// back into a category id.
		List<String> disData = new ArrayList<String>();
		for (FrequentCategory category : frequentCategoryList) {
			disData.add(category.getTitle());
		}
		categroy_cb.setData(disData);
	}

	@Override
	protected void onResume() {
		/* 向本地服务发送广播 */
		Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
		// Same broadcast as the list screen's onResume, telling the local service that this screen
		// is in front.
		intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_UI_RESUME);
		intent.putExtra("error_code", true);
		sendBroadcast(intent);
		super.onResume();
	}

	/**
	 * Method Description:新增/更新常用语方法
	 */
	private void onOperatorSentence() {
		// Blank input shows a toast and keeps the screen open; the trimmed text is what gets
		// stored and returned.
		if ("".equals(sentence_et.getText().toString().trim())) {
			UIHelper.ToastMessage(this, getString(R.string.frequent_sentence_empty_tip));
		} else {
			// Disabled before writing, so the sentence cannot be submitted twice.
			finish_tv.setClickable(false);
			Intent intent = new Intent();
			if (OPERATE_ADD == operateType) {
				// The manager returns 0 on success; the new sentence's id is then read back with
				// getLastSentenceInsertID.
				if (0 == FrequentSentenceManager.getFrequentSentenceManager(this).insertSentence(cateId,
						sentence_et.getText().toString().trim())) {
					// Result keys are cateId, old_cateId, sentenceId and content, spelled
					// differently from the cateid extra this screen reads, so the receiver must
					// use exactly these keys.
					intent.putExtra("cateId", cateId);
					intent.putExtra("old_cateId", oldCateId);
					intent.putExtra("sentenceId",
							FrequentSentenceManager.getFrequentSentenceManager(this).getLastSentenceInsertID());
					intent.putExtra("content", sentence_et.getText().toString().trim());
					setResult(RESULT_CODE_SENTENCE_ADD_SUCCESSED, intent);
					UIHelper.ToastMessage(this, getString(R.string.operator_success_tip));
				} else {
					UIHelper.ToastMessage(this, getString(R.string.operator_fail_tip));
				}
			} else {
				// updateSentence gets both the old and the new category id so the sentence can
				// move along with its new text; success sets code 21 and shows no toast.
				if (0 == FrequentSentenceManager.getFrequentSentenceManager(this).updateSentence(oldCateId, cateId,
						sentenceId, sentence_et.getText().toString().trim())) {
					intent.putExtra("cateId", cateId);
					intent.putExtra("old_cateId", oldCateId);
					intent.putExtra("sentenceId", sentenceId);
					intent.putExtra("content", sentence_et.getText().toString().trim());
					setResult(RESULT_CODE_SENTENCE_UPDATE_SUCCESSED, intent);
				} else {
					UIHelper.ToastMessage(this, getString(R.string.operator_fail_tip));
				}
			}
			// Closes after any non-blank submit; after a failure no result is set, so the caller
			// receives RESULT_CANCELED.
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
				onOperatorSentence();
				break;
			default:
				break;
			}
		}
	};

}
