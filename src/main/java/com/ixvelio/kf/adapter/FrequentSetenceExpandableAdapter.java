/*
 * Backs an Android expandable list of frequent-sentence categories, with one group per category
 * and one child per sentence. In write mode the constructor adds an operator group for adding a
 * category, and loading adds an add-sentence row to every category; read mode has neither. The add
 * methods start editor activities for a result, so the context must be an Activity. The host must
 * pass those results on to onActivityResult, which reads the entry back from
 * FrequentSentenceManager or from the intent extras and patches mDatas in place. Every row view
 * stores its group and child positions as tags.
 */
package com.ixvelio.kf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.activity.FrequentCategroyEditorActivity;
import com.ixvelio.kf.activity.FrequentSentenceEditorActivity;
import com.ixvelio.kf.bean.FrequentCategory;
import com.ixvelio.kf.bean.FrequentSentence;
import com.ixvelio.kf.bean.FrequentSentenceListGroup;
import com.ixvelio.kf.bean.FrequentSentenceListItem;
import com.ixvelio.kf.manager.FrequentSentenceManager;

import java.util.ArrayList;
import java.util.List;

/****************************************************************************************
 *Description: 这里存储数据有两种模式，
 *        1、写模式：每个分类中附带增加常用语项，并带有增加分类项
 *        2、读模式：只保存已有的分类信息数据
/****************************************************************************************/
public class FrequentSetenceExpandableAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Data modes chosen at construction; they decide whether operator rows are added.
	 */
	public static final int DATA_OPERATOR_WRITE = 1;
	public static final int DATA_OPERATOR_READ = 2;
	
	/**
	 * Request codes that onActivityResult uses to tell the two editor results apart.
	 */
	public static final int ADD_SENTENCE_REQUEST_CODE = 10;
	public static final int ADD_CATEGROY_REQUEST_CODE = 20;
	
	/**
	 * Must cover both values getGroupType can return, OPERATER_GROUP and SENTENCE_GROUP, so
	 * recycled views are only reused for the same kind of group.
	 */
	private final static int GROUP_TYPE_COUNT = 2;//群组项的类型，一种是增加分类项，还有一种是显示项
	/**
	 * Child types are 0 for the add-sentence row and 1 for a sentence row, matching getChildType.
	 */
	private final static int ITEM_TYPE_COUNT = 2;// 子项的类型，一种是增加常用语项，还有一种是显示项
	
	private Context context=null;
	private LayoutInflater listContainer=null;
	
	/**
	 * Categories are always inserted at index 0, so the operator group added in the constructor
	 * stays the last group.
	 */
	private List<FrequentSentenceListGroup> mDatas = null;
	
	/**
	 * Set after the first load; any later loadFrequentSentenceData call is ignored.
	 */
	private boolean bIsLoaded = false;
	private int nDataMode = DATA_OPERATOR_WRITE;
	
	public FrequentSetenceExpandableAdapter(Context context,int mode) {
		this.context = context;
		
		mDatas = new ArrayList<FrequentSentenceListGroup>();
		listContainer = LayoutInflater.from(context);
		
		nDataMode = mode;
		
		// The operator group is created before any category is inserted, so it ends up at the
		// bottom of the list.
		if(DATA_OPERATOR_WRITE == nDataMode){
			createOperatorGroup();
		}
	}
	
	private void createOperatorGroup(){
		FrequentSentenceListGroup listItem = new FrequentSentenceListGroup(FrequentSentenceListGroup.OPERATER_GROUP);
		
		mDatas.add(listItem);
		
		notifyDataSetChanged();
	}
	
	private void setDataMode(int mode){
		nDataMode = mode;
	}
	
	private int getDataMode(){
		return nDataMode;
	}
	
	/**
	 * Builds one group per category, each inserted at the front, so input order is reversed:
	 * categories [A, B] give [B, A, operator]. Sentences are also added first-in, which reverses
	 * their order, and the add row is appended last so it stays at the bottom.
	 */
	public void loadFrequentSentenceData(List<FrequentCategory> data){
		if(!bIsLoaded){
			for(FrequentCategory category:data){
				FrequentSentenceListGroup sentencelistGroup = new FrequentSentenceListGroup(FrequentSentenceListGroup.SENTENCE_GROUP);
				sentencelistGroup.setId(category.getId());
				sentencelistGroup.setTitle(category.getTitle());
					for(FrequentSentence sentence:category.getSentens()){
						// Item type 1 marks a sentence row; 0 marks the add-sentence row.
						FrequentSentenceListItem sentenceItem = new FrequentSentenceListItem(1);
						sentenceItem.setId(sentence.getId());
						sentenceItem.setGroupId(sentence.getCateid());
						sentenceItem.setContent(sentence.getContent());
						sentencelistGroup.addChildInFirst(sentenceItem);
					}
					
					/**
					 * 如果是写数据，则在每一个分类项中都要插入一个增加常用语项
					 * */
					if(DATA_OPERATOR_WRITE == getDataMode()){
						FrequentSentenceListItem listItem = new FrequentSentenceListItem(0);
						sentencelistGroup.addChildInLast(listItem);
					}
				
					mDatas.add(0,sentencelistGroup);
					notifyDataSetChanged();
				}
			
			bIsLoaded = true;
		}
	}
	
	//获取原始数据列表中群组的个数
	@Override
	public int getGroupCount() {
		return null!=mDatas?mDatas.size():0;
	}
	
	@Override
	public int getGroupType(int groupPosition) {
		// Any group that is not an operator group is reported as a sentence group.
		return mDatas.get(groupPosition).getGroupType()==FrequentSentenceListGroup.OPERATER_GROUP?FrequentSentenceListGroup.OPERATER_GROUP:FrequentSentenceListGroup.SENTENCE_GROUP;
	}

	@Override
	public int getGroupTypeCount() {
		return GROUP_TYPE_COUNT;
	}
	
	//获取组数据中子数据项的个数
	@Override
	public int getChildrenCount(int groupPosition) {
		return null!=mDatas?mDatas.get(groupPosition).getChilds().size():0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null!=mDatas?mDatas.get(groupPosition):null;
	}

	//获取群组项的ID，在此直接用groupPosition来充当
	@Override
	public long getGroupId(int groupPosition) {
		// Positions are used as ids, so an id changes whenever a group is inserted at the front;
		// hasStableIds returns false to match.
		return groupPosition;
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null!=mDatas?mDatas.get(groupPosition).getChilds().get(childPosition):null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Only sentence groups get a holder; the operator layout is static and is never bound to
		// data.
		CategroyGroupHolder groupHolder = null;
		boolean bIsOp = getGroupType(groupPosition)==FrequentSentenceListGroup.OPERATER_GROUP;
		
		if(null == convertView){
			if(bIsOp){
				convertView = listContainer.inflate(R.layout.frequent_add_categroy_item, null);
				
			}else{
				convertView = listContainer.inflate(R.layout.frequent_group_item, null);
				groupHolder = new CategroyGroupHolder();
				groupHolder.title_tv = (TextView)convertView.findViewById(R.id.group_title);
				groupHolder.indicator_iv = (ImageView)convertView.findViewById(R.id.group_indicator_iv);
				convertView.setTag(groupHolder);
			}
		}else{
			if(!bIsOp){
				// The tag is only cast for sentence groups, since the list reuses a convertView
				// only for a group of the same type.
				groupHolder = (CategroyGroupHolder)convertView.getTag();
			}
		}
		
		if(null != groupHolder){
			// The count suffix is only added when the category has children; an empty one shows
			// the bare title.
			int nCount = mDatas.get(groupPosition).getChildCount();
			if( nCount > 0){
				groupHolder.title_tv.setText(mDatas.get(groupPosition).getTitle()+context.getString(R.string.frequent_group_count_tip, nCount));
			}else{
				groupHolder.title_tv.setText(mDatas.get(groupPosition).getTitle());
			}

			if(!isExpanded){
				groupHolder.indicator_iv.setImageResource(R.drawable.collapse);
			}else{
				groupHolder.indicator_iv.setImageResource(R.drawable.expand);
			}
		}
		
		// The group position and a child index of -1 are stored so that the view's owner can tell
		// a group view from a child view.
		convertView.setTag(R.id.ly_frequent_add,groupPosition);
		convertView.setTag(R.id.ly_sentence_add,-1);
		
		return convertView;
	}
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Only item type 0 is the add row; every other type is shown as a sentence.
		return mDatas.get(groupPosition).getChilds().get(childPosition).getItemType()==0?0:1;
	}

	@Override
	public int getChildTypeCount() {
		return ITEM_TYPE_COUNT;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		SentenceItemHolder sentenceHolder = null;
		boolean bIsOp = getChildType(groupPosition,childPosition)==0;
		
		if(null == convertView){
			if(bIsOp){
				convertView = listContainer.inflate(R.layout.frequent_add_sentence_item, null);
				
			}else{
				convertView = listContainer.inflate(R.layout.frequent_data_item, null);
				sentenceHolder = new SentenceItemHolder();
				sentenceHolder.content_tv = (TextView)convertView.findViewById(R.id.content_tv);
				
				convertView.setTag(sentenceHolder);
			}
		}else{
			if(!bIsOp){
				sentenceHolder = (SentenceItemHolder)convertView.getTag();
			}
		}
		
		// A holder exists only for sentence rows, so add rows keep their inflated layout
		// unchanged.
		if(null != sentenceHolder){
			sentenceHolder.content_tv.setText(mDatas.get(groupPosition).getChilds().get(childPosition).getContent());
		}
		
		// Stores both positions so the view's owner can find the sentence or the category through
		// the getters below.
		convertView.setTag(R.id.ly_frequent_add,groupPosition);
		convertView.setTag(R.id.ly_sentence_add,childPosition);
		
		return convertView;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	
	/**
	 * The category id goes to the editor as "cateid"; the result returns through the Activity's
	 * onActivityResult.
	 */
	public void onAddFrequentSentence(int groupPosition,int cateId){
		Intent intent = new Intent(context,FrequentSentenceEditorActivity.class);
		intent.putExtra("cateid", cateId);
		((Activity)context).startActivityForResult(intent,FrequentSetenceExpandableAdapter.ADD_SENTENCE_REQUEST_CODE);
	}
	
	/**
	 * Needs context to be an Activity so that the editor result can be delivered.
	 */
	public void onAddFrequentCategroy(int groupPosition){
		Intent intent = new Intent(context,FrequentCategroyEditorActivity.class);
		((Activity)context).startActivityForResult(intent, FrequentSetenceExpandableAdapter.ADD_CATEGROY_REQUEST_CODE);
	}
	
	/**
	 * Returns the stored group itself, so changes to it show up in the list.
	 */
	public FrequentSentenceListGroup getCateGroyByPostion(int postion){
		return null!=mDatas?(FrequentSentenceListGroup)getGroup(postion):null;
	}
	
	public FrequentSentenceListItem getSentenceByPosition(int nGroupPos,int nChildPos){
		return null!=mDatas?(FrequentSentenceListItem)getChild(nGroupPos,nChildPos):null;
	}
	
	/**
	 * The list is refreshed only when the helper returns 0, meaning a category with that id was
	 * found and removed.
	 */
	public void deleteCategroyById(int id){
		if(null != mDatas){
			if(0 == removeCategoryGroup(id))
				notifyDataSetChanged();
		}
	}
	
	public void deleteSentenceById(int cateid,int id){
		if(null != mDatas){
			if(0 == removeSentenceItemById(cateid,id))
				notifyDataSetChanged();
		}
	}
	
	static class CategroyGroupHolder{
		TextView title_tv;
		ImageView indicator_iv;
	}
	
	static class SentenceItemHolder{
		TextView content_tv;
	}
	

	/**
	 * Result codes other than the handled ones are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ADD_CATEGROY_REQUEST_CODE){
			switch(resultCode){
				// An add result adds a new category group and an update result renames an existing
				// one. Both reload the category by id from FrequentSentenceManager.
				case FrequentCategroyEditorActivity.RESULT_CODE_CATE_ADD_SUCCESSED:{
					// An id of -1 means the editor sent no "cateid" extra, so nothing is changed.
					int cate_id = data.getIntExtra("cateid", -1);
					if(-1!=cate_id){
						FrequentCategory category = FrequentSentenceManager.getFrequentSentenceManager(context).getFrequentCateById(cate_id);
						if(null != category){
							// addCategoryGroup always returns 0, so a category that is found is
							// always refreshed.
							if(0 == addCategoryGroup(category.getId(),category.getTitle())){
								notifyDataSetChanged();
							}
						}
					}
					break;
				}
				
				case FrequentCategroyEditorActivity.RESULT_CODE_CATE_UPDATE_SUCCESSED:{
					int cate_id = data.getIntExtra("cateid", -1);
					if(-1!=cate_id){
						FrequentCategory category = FrequentSentenceManager.getFrequentSentenceManager(context).getFrequentCateById(cate_id);
						if(null != category){
							// updateCategoryGroup returns 1 when the title did not change, in
							// which case no refresh is needed here.
							if(0==updateCategoryGroup(cate_id,category.getTitle())){
								notifyDataSetChanged();
							}
						}
					}
					
					break;
				}
			}
		}else if(requestCode == ADD_SENTENCE_REQUEST_CODE){
			switch(resultCode){
				case FrequentSentenceEditorActivity.RESULT_CODE_SENTENCE_ADD_SUCCESSED:{
					// Note that the sentence result uses the extra keys "sentenceId" and "cateId",
					// not the "cateid" key used when starting the editor.
					int sentenId = data.getIntExtra("sentenceId", -1);
					int cateId = data.getIntExtra("cateId", -1);
					if(-1 != cateId){
						if(-1 != sentenId){
							// A sentence id of 0 is skipped along with the missing value -1.
							if(0 != sentenId){
								FrequentSentence sentence = FrequentSentenceManager.getFrequentSentenceManager(context).getSentenceById(cateId,sentenId);
								if(null != sentence){
									if(0 == addSentenceItemById(cateId,sentenId,sentence.getContent())){
										notifyDataSetChanged();
									}
								}
							}
						}
					}
					break;
				}
				
				case FrequentSentenceEditorActivity.RESULT_CODE_SENTENCE_UPDATE_SUCCESSED:{
					int sentenId = data.getIntExtra("sentenceId", -1);
					int cateId = data.getIntExtra("cateId", -1);
					int old_cate_id = data.getIntExtra("old_cateId",-1);
					String content = data.getStringExtra("content");
					
					if(-1!=cateId){
						if(-1 != old_cate_id){
							/**
							 * 如果修改前后的categroyId不同，则删除之前的分类数据项，
							 * 插入一个新的分类数据项
							 * */
							if(old_cate_id != cateId){
								if(0 == removeSentenceItemById(old_cate_id,sentenId)){
									addSentenceItemById(cateId,sentenId,content);
									notifyDataSetChanged();
								}
							}else{
								if(0 == updateSentenceItemById(cateId,sentenId,content)){
									notifyDataSetChanged();
								}
							}
						}
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Returns 0 on success and 1 when no match is found. The labeled break leaves both loops at
	 * the first match.
	 */
	private int updateSentenceItemById(int cateId, int sentenId, String content) {
		int nReturnValue = 1;
		
		outCount:for(final FrequentSentenceListGroup group:mDatas){
					if(cateId == group.getId()){
						for(FrequentSentenceListItem item:group.getChilds()){
							if(item.getId() == sentenId){
								item.setContent(content);
								nReturnValue = 0;
								break outCount;
							}
						}
					}
		}
		
		return nReturnValue;
	}

	private int removeSentenceItemById(int cateId, int sentId) {
		int nReturnValue = 1;
		
		outCount:for(final FrequentSentenceListGroup group:mDatas){
					if(cateId == group.getId()){
						for(FrequentSentenceListItem item:group.getChilds()){
							if(item.getId() == sentId){
								// The labeled break ends both loops right after the removal, so
								// iteration does not continue over the changed child collection.
								group.removeChild(item);
								nReturnValue = 0;
								break outCount;
							}
						}
					}
			}
		
		return nReturnValue;
	}

	private int addSentenceItemById(int cateId, int sentId,String content) {
		int nReturnValue = 1;
		
		for(final FrequentSentenceListGroup group:mDatas){
			if(cateId == group.getId()){
				//新添加的常用语放在第一个
				final FrequentSentenceListItem item = new FrequentSentenceListItem(1);
				item.setId(sentId);
				item.setGroupId(cateId);
				item.setContent(content);
				
				group.addChildInFirst(item);
				
				nReturnValue = 0;
				break;
			}
		}
		
		return nReturnValue;
	}

	private int updateCategoryGroup(int cateId, String title) {
		int nReturnValue = 1;
		
		/**
		 * 与已有标题比较时，去除已有标题两边的空格
		 * */
		for(FrequentSentenceListGroup group:mDatas){
			if(group.getId() == cateId){
				// Only the stored title is trimmed before comparing. For example, a stored "Work "
				// and a new "Work" are equal, so the method returns 1 and the title is kept.
				if(!title.equals(group.getTitle().trim())){
					group.setTitle(title);
					notifyDataSetChanged();
					nReturnValue = 0;
					break;
				}
			}
		}
		
		return nReturnValue;
	}

	private int addCategoryGroup(int cateId, String title) {

		// Each new category gets an add-sentence row whatever the data mode, and is placed at
		// index 0 so it shows above older categories and the operator group.
		final FrequentSentenceListGroup listItem = new FrequentSentenceListGroup(FrequentSentenceListGroup.SENTENCE_GROUP);
		listItem.setId(cateId);
		listItem.setTitle(title);
		
		final FrequentSentenceListItem addItem = new FrequentSentenceListItem(0);
		listItem.addChildInFirst(addItem);
		mDatas.add(0,listItem);
		
		return 0;
	}

	private int removeCategoryGroup(int cateId) {
		int nReturnValue = 1;
		
		for(FrequentSentenceListGroup group:mDatas){
			if(group.getId() == cateId){
				// The group is removed right before the break, so the for-each never steps past
				// the changed list.
				group.getChilds().clear();
				mDatas.remove(group);
				nReturnValue = 0;
				
				break;
			}
		}
		
		return nReturnValue;
	}

}
