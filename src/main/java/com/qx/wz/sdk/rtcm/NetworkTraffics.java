package com.qx.wz.sdk.rtcm;

import com.alibaba.pop.client.service.sdk.core.NetworkFlow;

import java.util.Date;

/**
 * Wraps a NetworkFlow and keeps the int type as a string category; every getter and setter reads
 * or writes the wrapped object.
 */
public class NetworkTraffics {
	private NetworkFlow mNetworkFlow ;
	
	
	public NetworkTraffics(){
		// NetworkFlow takes (id, category, flowSize, trackId, date), an order that differs from
		// this class's constructor.
		mNetworkFlow = new NetworkFlow(0, null, 0, 0, new Date());
	}
	public NetworkTraffics(long id,long trackId,int type,long traffics,Date date){
		String category = type2category(type);
		mNetworkFlow = new NetworkFlow(id, category, traffics, trackId, date);
	}
	/**
	 * @return the id
	 */
	public long getId() {
		
		return mNetworkFlow.getNtripUserId();
	}
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		
		mNetworkFlow.setNtripUserId(id);
	}
	
	
	/**
	 * @return the track
	 */
	public long getTrackId() {
	
		return mNetworkFlow.getTrackId();
	}
	/**
	 * @param track the track to set
	 */
	public void setTrackId(long track) {
		
		mNetworkFlow.setTrackId(track);
	}
	
	/**
	 * @return the type
	 */
	public int getType() {
		
		// The round trip loses detail: type 3 or 4 is read back as 1, and a null category is read
		// back as 2.
		String category = mNetworkFlow.getCategory();
		return category2type(category);
	}
	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		String category = type2category(type);
		mNetworkFlow.setCategory(category);
	}
	/**
	 * @return the traffics
	 */
	public long getTraffics() {
		
		return mNetworkFlow.getFlowSize();
	}
	/**
	 * @param traffics the traffics to set
	 */
	public void setTraffics(long traffics) {
		mNetworkFlow.setFlowSize(traffics);
	}
	
	/**
	 * @return the createTime
	 */
	public Date getCreateTime() {
	
		return mNetworkFlow.getCreateTime();
	}
	/**
	 * @param createTime the createTime to set
	 */
	public void setCreateTime(Date createTime) {
	
		mNetworkFlow.setCreateTime(createTime);
	}
	/**
	 * Mapping: 1 to IN, 2 to OUT, 3 and 4 to IN_NTRIP, and any other value to OUT.
	 */
	private String type2category(int type){
		String category = "OUT";
		switch (type) {
		case 1:
			category = "IN";
			break;
		case 2:
			category = "OUT";
			break;
		case 3:
			category = "IN_NTRIP";
			break;
		case 4:
			category = "IN_NTRIP";
			break;
		default:
			break;
		}
		return category;
	}
	/**
	 * IN and IN_NTRIP give 1; everything else, including null and unknown strings, gives 2.
	 */
	private int category2type(String category){
		int type = 2;
		if("IN".equals(category)){
			type = 1;
		}else if("OUT".equals(category)){
			type = 2;
		}else if("IN_NTRIP".equals(category)){
			type = 1;
		}else if("OUT_NTRIP".equals(category)){
			type = 2;
		}
		return type;
	}
	/**
	 * Returns the wrapped object itself, so changes made through either side are shared.
	 */
	public NetworkFlow toNetworkFlow(){
		return mNetworkFlow;
	}
}
