package com.peldatia.android.bandsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.peldatia.android.bandsdk.option.ListOption;

import java.util.List;
import java.util.Map;

/**
 * <ul>
 * <b>BANDSDK의 기능들을 사용하기 위한 인터페이스입니다.</b>
 * 
 * <li>BANDSDK의 각종 기능들은 이 인터페이스의 구현 Proxy객체를 통해 호출합니다.</li>
 * <li>이 구현 Proxy객체는 BandManagerFactory.getSingleton()을 통해 받을 수 있습니다.
 * 
 * </ul>
 * 
 * see BandManagerFactory
 * 
 */
public interface BandManager {

	

	/**
	 * 
	 * Band SDK를 초기화 합니다.
	 * 
	 * @param context
	 * @param appKey
	 * @param appSecret
	 * @param scopes
	 */
	public void init(Context context, String appKey, String appSecret, List scopes);

	/**
	 * 
	 * Band SDK가 초기화 되었는지를 여부를 반환합니다.
	 * 
	 * <li>상태값 체크를 위해서, 그 외 api는 이 메서드에 의해서 각각 상태값을 체크합니다.</li>
	 */
	boolean isInitialized();

	/**
	 * 
	 * Band SDK가 내부상태를 log로 출력합니다.
	 * 
	 */
	void debugStatus();

	/**
	 * The result of any web sign-in arrives later through onActivityResult, not this listener
	 * alone.
	 */
	void login(Activity activity, BandLoginListener bandListener);

	
	/**
	 * login을 진행하던 중 사용자 인증동작이 진행되었다면, 그 수행결과를 전달하는 방식으로 interface되었습니다.
	 * 
	 * @param activity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @param bandListener
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, BandLoginListener bandListener);

	

	/**
	 * Band 앱 등록 페이지로 이동합니다.
	 */
	void moveToInstallBand(Activity activity);

	/**
	 * JSON 형태로 결과값을 반환합니다.
	 */
	void logout(BandJsonListener bandManagerListener);

	void getQuota(BandJsonListener bandManagerListener);

	/**
	 * JSON 형태로 결과값을 반환합니다.
	 */
	void getProfile(BandJsonListener bandManagerListener);

	/**
	 * JSON 형태로 결과값을 반환합니다.
	 */
	void getAccessToken(BandJsonListener bandManagerListener);

	/**
	 * JSON 형태로 결과값을 반환합니다.
	 */
	void getCacheInfo(BandJsonListener bandManagerListener);

	/**
	 * Overload of getProfile that targets the given user key instead of the signed-in user.
	 */
	void getProfile(String userKey, BandJsonListener bandManagerListener);

	
	
	void getInviter(BandJsonListener bandManagerListener);

	void requestJoining(String bandKey, BandJsonListener bandManagerListener);

	
	
	
	
	
	/**
	 * ListOption is passed as an argument, so paging state belongs to the caller.
	 */
	void listMembers(BandJsonListener bandListener, ListOption option);
	
	void approveMember(String bandNo, String userKey, BandJsonListener bandListener);

	
	
	
	
	
	void listBands(BandJsonListener bandListener, ListOption option);
	
	void listBandMembers(BandJsonListener bandListener, ListOption option);
	
	/**
	 * Overload that names the band explicitly; the shorter form takes no band number.
	 */
	void listBandMembers(String bandNo, BandJsonListener bandListener, ListOption option);
	
	void createGuildBand(String name, BandJsonListener bandListener);

	/**
	 * Extra is a raw Map, so key and value types are not checked here.
	 */
	void sendMessage(String subject, String content, String bandNo, String userKey, Map extra, BandJsonListener bandListener);
	
	void writePost(String bandNo, String content, String photoKey, String videoKey, String address, Map extra, BandJsonListener bandListener);

	void sendInvitation(String subject, String content, String bandNo, String userKey, Map extra, BandJsonListener bandListener);




	/**
	 * Needs an Activity because it starts another screen; results still come back through the
	 * listener.
	 */
	void moveToGuildBand(Activity activity, String bandNo, BandJsonListener bandManagerListener);

	/**
	 * Band API 로 부터 사용자가 밴드 정회원인지 여부를 반환한다.
	 */
	void checkIsFanBandMember(BandJsonListener bandManagerListener);

	void joinFanBand(BandJsonListener bandManagerListener);

	/**
	 * Takes an Activity for the same reason as moveToGuildBand.
	 */
	void moveToFanBand(Activity activity, BandJsonListener bandJsonListener);

	

}
