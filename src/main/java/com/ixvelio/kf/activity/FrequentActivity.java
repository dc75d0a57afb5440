/*
 * Shows the stored frequent sentences as an expandable list of categories and their sentences, and
 * lets the user add, edit and delete them. onCreate loads the manager's categories into an adapter
 * in write mode. Taps on add rows go to the adapter's add handlers. Taps on sentence rows and long
 * presses on category rows open one shared popup whose modify and delete buttons are rebound to
 * that row each time. Modify starts one of two editor activities for a result, which
 * onActivityResult hands back to the adapter; delete changes the manager first and then the
 * adapter.
 */
package com.ixvelio.kf.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.adapter.FrequentSetenceExpandableAdapter;
import com.ixvelio.kf.app.AppManager;
import com.ixvelio.kf.bean.FrequentSentenceListGroup;
import com.ixvelio.kf.bean.FrequentSentenceListItem;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.manager.FrequentSentenceManager;
import com.ixvelio.kf.utils.Constants;

/**
 * 常用语Activity类
 */
@SuppressLint({ "InflateParams", "InlinedApi" })
public class FrequentActivity extends BaseActivity {
	/** PopupWindow对象 */
	private PopupWindow popupWindow = null;
	/** 返回按钮 */
	private ImageButton backBtn = null;
	/** 搜索编辑框 */
	private EditText searchEt = null;
	/** 常用语列表Adapter */
	private FrequentSetenceExpandableAdapter adapter = null;
	/** 常用语可展开列表对象 */
	private ExpandableListView listView = null;
	/** Inflater对象 */
	private LayoutInflater inflater = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frequent_activity);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		listView = (ExpandableListView) findViewById(R.id.frequent_lv);
		searchEt = (EditText) findViewById(R.id.search_et);
		// The list shows this view whenever the adapter reports itself empty, so the layout must
		// contain frequent_list_empty.
		View emptyView = findViewById(R.id.frequent_list_empty);
		listView.setEmptyView(emptyView);
		backBtn.setOnClickListener(listener);
		// The popup must exist before any row listener fires, since the child-click handler reads
		// popupWindow's content view without a null check.
		initPopupMenu();

		// Write mode is passed to the adapter, and its data is the manager's list of categories,
		// each carrying its sentences.
		adapter = new FrequentSetenceExpandableAdapter(this, FrequentSetenceExpandableAdapter.DATA_OPERATOR_WRITE);
		adapter.loadFrequentSentenceData(FrequentSentenceManager
				.getFrequentSentenceManager(this).getFrequentSentences());
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		// Null indicators remove the default expand arrows from both group and child rows.
		listView.setGroupIndicator(null);
		listView.setChildIndicator(null);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnGroupClickListener(groupClickListener);
		listView.setOnChildClickListener(childClickListener);

		// Paired with finishActivity in onDestroy, so AppManager is told about this activity for
		// its whole lifetime.
		AppManager.getAppManager().addActivity(this);
	}

	/**
	 * Method Description:初始化PopupWindow菜单对象
	 */
	private void initPopupMenu() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popMenuView = inflater.inflate(R.layout.frequent_popup_menu, null);
		// measure(0, 0) measures with unspecified width and height, so popupMenu can read the
		// content's natural size before the popup has ever been shown.
		popMenuView.measure(0, 0);
		// The last argument makes the popup focusable, so it takes key and touch focus while open.
		popupWindow = new PopupWindow(popMenuView,
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		// Outside touches close the popup; the background drawable is set because older Android
		// versions handle outside touches only when the popup has a background.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.frequent_menu_bg));
	}

	/**
	 * Method Description:弹出分组菜单对象
	 * 
	 * @param view
	 */
	private void popupMenu(View view) {
		// An already open popup is left where it is, but callers still rebind its buttons after
		// this call.
		if (null != popupWindow && !popupWindow.isShowing()) {
			int parent_location[] = new int[2];
			view.getLocationOnScreen(parent_location);
			int popWidth = popupWindow.getContentView().getMeasuredWidth();
			// Example: content 200x80, anchor 600 wide at screen y 500 gives popHeight 40, xPos
			// 300 - 100 = 200 and yPos 460, so the popup overlaps the anchor's top by half its
			// height. x uses the anchor's width only, not its screen x.
			int popHeight = popupWindow.getContentView().getMeasuredHeight() >> 1;
			int xPos = (view.getWidth() >> 1) - (popWidth >> 1);
			int yPos = parent_location[1] - popHeight;
			// With NO_GRAVITY, xPos and yPos are absolute screen coordinates; the view only
			// supplies the window to attach to.
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, xPos, yPos);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch reaching the activity closes the popup; it is shown again on the next tap.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the editors, started with the adapter's request codes, are passed to it.
		if (null != adapter) {
			adapter.onActivityResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate, handing this activity back to AppManager as it is
		// destroyed.
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	protected void onResume() {
		/* 向本地服务发送广播 */
		Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
		// Tells the local service, by broadcast, that this screen has come to the front; the
		// sentence editor sends the same broadcast in its onResume.
		intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_UI_RESUME);
		intent.putExtra("error_code", true);
		sendBroadcast(intent);
		super.onResume();
	}

	/**
	 * Method Description:弹出菜单选择“修改”处理函数
	 * 
	 * @param nGroupPos
	 * @param nChildPos
	 */
	private void onPopModifyOperator(int nGroupPos, int nChildPos) {
		// Closes the popup first, for every row type and even when neither branch below runs.
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// A child position of -1 means a group row. Both -1 does nothing.
		if (-1 != nGroupPos && -1 != nChildPos) {
			FrequentSentenceListItem sentenceListItem = adapter
					.getSentenceByPosition(nGroupPos, nChildPos);
			if (null != sentenceListItem) {
				Intent intent = new Intent(FrequentActivity.this,
						FrequentSentenceEditorActivity.class);
				// The category id is always sent; when the item has empty content or id -1, no op
				// is sent, so the editor falls back to add mode for that category.
				intent.putExtra("cateid",
						sentenceListItem.getGroupId());
				if (!"".equals(sentenceListItem.getContent())
						&& -1 != sentenceListItem.getId()) {
					intent.putExtra("op",
							FrequentSentenceEditorActivity.OPERATE_MODIFY);
					intent.putExtra("id",
							sentenceListItem.getId());
					intent.putExtra("content",
							sentenceListItem.getContent());
				}
				// Add and modify share the add-sentence request code; the editor tells them apart
				// by its result code, 20 for an added and 21 for an updated sentence.
				startActivityForResult(intent, FrequentSetenceExpandableAdapter.ADD_SENTENCE_REQUEST_CODE);
			}
		} else if (-1 == nChildPos && -1 != nGroupPos) {
			FrequentSentenceListGroup listGroup = adapter
					.getCateGroyByPostion(nGroupPos);
			if (null != listGroup) {
				Intent intent = new Intent(FrequentActivity.this,
						FrequentCategroyEditorActivity.class);
				// A group with an empty title or id -1 opens the category editor in add mode with
				// no prefilled name.
				if (!"".equals(listGroup.getTitle()) && -1 != listGroup.getId()) {
					intent.putExtra("op",
							FrequentCategroyEditorActivity.OPERATE_MODIFY);
					intent.putExtra("id",
							listGroup.getId());
					intent.putExtra("cate_title",
							listGroup.getTitle());
				}
				startActivityForResult(intent, FrequentSetenceExpandableAdapter.ADD_CATEGROY_REQUEST_CODE);
			}
		}
	}

	/**
	 * Method Description:弹出菜单选择“删除”处理函数
	 * 
	 * @param nGroupPos
	 * @param nChildPos
	 */
	private void onPopDeleteOperator(int nGroupPos, int nChildPos) {
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// A sentence is removed at once with no confirmation, first from the manager's storage and
		// then from the adapter, both keyed by group id and sentence id.
		if (-1 != nChildPos && -1 != nGroupPos) {
			FrequentSentenceListItem sentenceListItem = adapter
					.getSentenceByPosition(nGroupPos, nChildPos);
			if (null != sentenceListItem) {
				FrequentSentenceManager.getFrequentSentenceManager(this)
						.deleteSentenceById(sentenceListItem.getGroupId(),
								sentenceListItem.getId());
				adapter.deleteSentenceById(sentenceListItem.getGroupId(),
						sentenceListItem.getId());
			}
		} else if (-1 == nChildPos && -1 != nGroupPos) {
			// Deleting a whole category needs confirmation, so it happens only inside the dialog's
			// positive button.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FrequentActivity.this)
					.setTitle(getString(R.string.delete_wran_tip))
					.setIcon(R.drawable.fail)
					.setMessage(getString(R.string.delete_group_tip));
			builder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface di, int i) {
							// The group is looked up by position again when the user confirms, so
							// the deletion acts on whatever group sits at that position at that
							// moment.
							FrequentSentenceListGroup categroyGroup = adapter
									.getCateGroyByPostion(nGroupPos);
							if (null != categroyGroup) {
								FrequentSentenceManager
										.getFrequentSentenceManager(
												FrequentActivity.this)
										.deleteCategroy(categroyGroup.getId());
								adapter.deleteCategroyById(categroyGroup
										.getId());
							}
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.create();
			AlertDialog dialog = builder.show();
			// The message view exists only after show(), so centring and line spacing are applied
			// here rather than through the builder; setLineSpacing adds 4 pixels with a multiplier
			// of 1.
			TextView messageText = (TextView) dialog
					.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			messageText.setLineSpacing(4, 1.0f);
		}
	}

	/** Group单击事件监听器 */
	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View view,
				int groupPosition, long id) {
			// Positions come from the row's tags, not from groupPosition, so every group view must
			// carry both tags as Integers or the unboxing casts fail.
			int nGroupPos = (Integer) view
					.getTag(R.id.ly_frequent_add);
			int nChildPos = (Integer) view.getTag(R.id.ly_sentence_add);
			// An operator group is the add-category row. Returning false still lets the list
			// expand or collapse the group.
			if (null != adapter && FrequentSentenceListGroup.OPERATER_GROUP == adapter.getGroupType(nGroupPos)) {
				adapter.onAddFrequentCategroy(-1);
			}
			return false;
		}
	};

	/** 常用语子项单击事件监听器 */
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View view,
				int groupPosition, int childPosition, long id) {
			final int nGroupPos = (Integer) view
					.getTag(R.id.ly_frequent_add);
			final int nChildPos = (Integer) view.getTag(R.id.ly_sentence_add);
			// Child type 0 is the add row of a category; tapping it asks the adapter to start
			// adding a sentence to the category at groupPosition.
			if (null != adapter
					&& 0 == adapter.getChildType(nGroupPos, nChildPos)) {
				FrequentSentenceListGroup group = adapter
						.getCateGroyByPostion(groupPosition);
				if (null != group) {
					adapter.onAddFrequentSentence(-1, group.getId());
				}
			} else {
				// Any other child is a sentence: the popup opens at the row, and its buttons get
				// new listeners with this row's positions, replacing those of the previous row.
				popupMenu(view);
				Button modify_btn = (Button) popupWindow.getContentView()
						.findViewById(R.id.modify_btn);
				Button delete_btn = (Button) popupWindow.getContentView()
						.findViewById(R.id.delete_btn);
				modify_btn
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								onPopModifyOperator(nGroupPos, nChildPos);
							}
						});
				delete_btn
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								onPopDeleteOperator(nGroupPos, nChildPos);
							}
						});
			}
			// Returning false leaves the list's own child click handling in place.
			return false;
		}
	};

	/** 列表选项长按事件监听器 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final int nGroupPos = (Integer) view
					.getTag(R.id.ly_frequent_add);
			final int nChildPos = (Integer) view
					.getTag(R.id.ly_sentence_add);
			// Only group rows open the menu on a long press, and never the add-category group;
			// returning true consumes every long press, so it does not also count as a click.
			if (-1 == nChildPos) {
				if (null != adapter) {
					int type = adapter.getGroupType(nGroupPos);
					if (FrequentSentenceListGroup.OPERATER_GROUP != type) {
						if (null != popupWindow && !popupWindow.isShowing()) {
							popupMenu(view);
							Button modify_btn = (Button) popupWindow
									.getContentView().findViewById(
											R.id.modify_btn);
							Button delete_btn = (Button) popupWindow
									.getContentView().findViewById(
											R.id.delete_btn);
							modify_btn
									.setOnClickListener(new android.view.View.OnClickListener() {

										@Override
										public void onClick(View v) {
											onPopModifyOperator(nGroupPos,
													nChildPos);
										}
									});
							delete_btn
									.setOnClickListener(new android.view.View.OnClickListener() {

										@Override
										public void onClick(View v) {
											onPopDeleteOperator(nGroupPos,
													nChildPos);
										}
									});
						}
					}
				}
			}
			return true;
		}
	};

	/** 界面控件事件监听器 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			default:
				break;
			}
		}
	};
}
