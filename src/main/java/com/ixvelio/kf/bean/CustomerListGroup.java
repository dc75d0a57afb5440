package com.ixvelio.kf.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 访客列表的分组
 */
public class CustomerListGroup {
	private String title;
	private List<CustomerListItem> customerList = new ArrayList<CustomerListItem>();

	public CustomerListGroup(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public List<CustomerListItem> getCustomerList() {
		return customerList;
	}
}
