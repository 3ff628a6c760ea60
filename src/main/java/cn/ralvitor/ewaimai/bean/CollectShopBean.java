package cn.ralvitor.ewaimai.bean;

/**
 * 收藏/取消收藏商家的返回结果：状态和描述
 */
public class CollectShopBean extends StatusBean {
}
