package com.ixvelio.kf.bean;

import java.io.Serializable;

/**
 * 通知信息, the notice a bean may carry (Base.notice)
 */
public class Notice implements Serializable {
}
