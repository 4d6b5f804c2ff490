package com.peldatia.android.bandsdk.option;

import com.peldatia.android.bandsdk.aop.Copyable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 밴드 및 멤버 목록 요청시 필요한 옵션
 *
 * <pre>
 * <p>요청시 지정하게 되는 목록 옵션으로 페이지/필터/정렬 정보를 담고 있다.</p>
 * <p>필터/정렬시 지정 가능한 필드 목록은 아래와 같다.</p>
 * <p>
 * <h2>BandSort: 밴드 목록의 정렬 필드</h2>
 * <ul>
 * 	<li>band_key: 밴드 KEY</li> 
	<li>band_name: 밴드 이름</li> 
	<li>member_count: 밴드 멤버 수</li>
 * </ul>
 * <h2>BandFilter: 밴드 목록의 필터 필드</h2>
 * <ul>
 * 	<li>band_key: 밴드 KEY</li> 
	<li>name: 밴드 이름</li> 
	<li>is_guild_band: 길드밴드 여부</li>
 * </ul>
 * <h2>MemberSort: 멤버 목록의 정렬 필드</h2>
 * <ul> 
	<li>user_key: 사용자 KEY</li> 
	<li>name: 사용자 이름</li>
 * </ul>
 * <h2>MemberFilter: 멤버 목록의 필터 필드</h2>
 * <ul>
 * 	<li>user_key: 사용자 KEY</li> 
	<li>name: 사용자 이름</li> 
	<li>is_app_member: 앱 회원 여부</li>
 * </ul>
 * </p>
 * </pre> 
 */
public class ListOption implements Copyable {
	/**
	 * 밴드 목록에서 허용되는 정렬 필드 목록
	 */
	private static final List ALLOWED_BAND_ORDER_FIELDS = Arrays.asList("band_key", "band_name", "member_count");
	/**
	 * 멤버 목록에서 허용되는 정렬 필드 목록
	 */
	private static final List ALLOWED_MEMBER_ORDER_FIELDS = Arrays.asList("user_key", "user_name");
	/**
	 * Maps each allowed filter field to the value type validate() expects; keys are the normalized
	 * names, so "name" never appears here.
	 */
	private static final Map BAND_FILTER_TYPES = new HashMap();
	private static final Map MEMBER_FILTER_TYPES = new HashMap();
	public static final int MAX_PAGE_SIZE = 100;
	/**
	 * Default page size equals MAX_PAGE_SIZE; the no-arg constructor assigns it again.
	 */
	private int pageSize = MAX_PAGE_SIZE;
	/**
	 * Pages are 1-based: attachLimitClause computes offset as (page - 1) * pageSize, so page 1
	 * gives offset 0.
	 */
	protected int page = 1;
	private HashMap bandFilters = new HashMap();
	private HashMap memberFilters = new HashMap();
	/**
	 * Default orderings use normalized names that are in the allowed lists, so a fresh option
	 * passes validate() for either domain.
	 */
	private String bandOrderBy = "band_name";
	private SortingOrder bandSortingOrder = SortingOrder.ASC;
	private String memberOrderBy = "user_name";
	private SortingOrder memberSortingOrder = SortingOrder.ASC;

	static {
		BAND_FILTER_TYPES.put("band_key", String.class);
		BAND_FILTER_TYPES.put("band_name", String.class);
		BAND_FILTER_TYPES.put("is_guild_band", Boolean.class);
		BAND_FILTER_TYPES.put("is_school_band", Boolean.class);

		MEMBER_FILTER_TYPES.put("user_key", String.class);
		MEMBER_FILTER_TYPES.put("user_name", String.class);
		MEMBER_FILTER_TYPES.put("is_app_member", Boolean.class);
		MEMBER_FILTER_TYPES.put("message_allowed", Boolean.class);
	}

	/**
	 * constructor
	 */
	public ListOption() {
		this.pageSize = MAX_PAGE_SIZE;
	}

	/**
	 * <p>Page 당 목록의 사이즈를 지정하는 생성자이다.</p>
	 * <p>기본 생성자를 사용한 경우의 페이지 사이즈는 100이며, 100 보다 큰 값을 지정한 경우 100으로, 
	 * 0 이하를 지정한 경우 0으로 지정된다.</p>
	 * 
	 * @param pageSize 페이지 사이즈
	 */
	public ListOption(int pageSize) {
		// Clamps into 0..100, e.g. 250 becomes 100 and -5 becomes 0; a size of 0 later produces
		// "LIMIT 0", which returns no rows.
		if (pageSize > MAX_PAGE_SIZE) {
			this.pageSize = MAX_PAGE_SIZE;
		} else if (pageSize <= 0) {
			this.pageSize = 0;
		} else {
			this.pageSize = pageSize;
		}
	}

	/**
	 * Only the bare name "name" is rewritten, to band_name or user_name by domain; any other
	 * field, or a null domain, passes through unchanged.
	 */
	private static String normalizeFieldName(Domain d, String field) {
		if ("name".equals(field)) {
			if (Domain.BAND.equals(d)) {
				field = "band_name";
			} else if (Domain.MEMBER.equals(d)) {
				field = "user_name";
			}
		}
		return field;
	}

	final String getBandOrderBy() {
		return bandOrderBy;
	}

	final String getBandSortingOrder() {
		return bandSortingOrder == null ? null : bandSortingOrder.name();
	}

	final String getMemberOrderBy() {
		return memberOrderBy;
	}

	final String getMemberSortingOrder() {
		return memberSortingOrder == null ? null : memberSortingOrder.name();
	}

	/**
	 * <p>필터를 추가하는 메서드로 domain 을 밴드 및 멤버를 구분하고, 필드 이름에 따라 다양한 형태의 값
	 * 을 넣을 수 있다.<p> 
	 * <p>is_guild_band, is_app_member, is_school_band, 는 값을 
	 * {@link java.lang.Boolean} 하나만 넣는 것이 정상적이며, 한 값의 경우 int 형 변환시 기본값인 false 는 0이  
	 * 고 true 는 1으로 적용된다.</p>
	 * <p>name, band_key, user_key, user_name, 은 값을 {@link java.lang.String}을 넣을 수 있다.</p>
	 * <p>is_guild_band, is_school_band 값을 {@link java.lang.Integer} 으로 false 는 0, true 는 1로 
	 * 값을 전달할 수 있다.</p>
	 * <p>값이 null 이면 해당 필터를 제거한다.</p>
	 * 
	 * @param domain {@link Domain#BAND} 또는 {@link Domain#MEMBER}
	 * @param name 필터 필드명
	 * @param value 필터 값
	 * @return {@link ListOption}
	 */
	public ListOption addFilter(Domain domain, String name, Object value) {
		// Normalizing before the lookup means "name" and "band_name" share one map key, so a later
		// add replaces the earlier one.
		name = normalizeFieldName(domain, name);
		HashMap targetFilterMap = null;
		// Any domain other than BAND, null included, writes into the member filters.
		if (Domain.BAND.equals(domain)) {
			targetFilterMap = bandFilters;
		} else {
			targetFilterMap = memberFilters;
		}
		// A null value removes the filter rather than storing null; removing an absent key does
		// nothing.
		if (value == null) {
			targetFilterMap.remove(name);
		} else	if(value instanceof Boolean){
			if((Boolean)value){
				targetFilterMap.put(name, 1);
			}else{
				targetFilterMap.put(name, 0);
			}
		}else{
			// Any other value is stored as given, with no type check here; validate() does the
			// checking.
			targetFilterMap.put(name, value);
		}
		return this;
	}

	/**
	 * 등록된 밴드 필터를 {@link java.util.Collection}으로 작업할 수 있도록 {java.util.Map.Entry} Iterable 반환   
	 * 
	 * @return Iterable of {@link java.util.Map.Entry}
	 */
	public Collection getBandFilterEntrySet() {
		// Returns the live entry set, so changes through it change this option's band filters.
		return bandFilters.entrySet();
	}

	@Override
	public Object getCopy() {
		ListOption copy = new ListOption();
		copy.pageSize = pageSize;
		copy.page = page;
		// The filter maps are shallow-cloned: a copy can add or remove filters on its own, but the
		// stored values are shared.
		copy.bandFilters = (HashMap) bandFilters.clone();
		copy.memberFilters = (HashMap) memberFilters.clone();
		copy.bandOrderBy = bandOrderBy;
		copy.bandSortingOrder = bandSortingOrder;
		copy.memberOrderBy = memberOrderBy;
		copy.memberSortingOrder = memberSortingOrder;
		return copy;
	}

	/**
	 * 등록된 멤버 필터를 {@link java.util.Collection}으로 작업할 수 있도록 {java.util.Map.Entry} Iterable 반환   
	 * 
	 * @return Iterable of {@link java.util.Map.Entry}
	 */
	public Collection getMemberFilterEntrySet() {
		return memberFilters.entrySet();
	}

	/**
	 * 페이지 번호
	 * 
	 * @return 페이지 번호
	 */
	public int getPage() {
		return page;
	}

	/**
	 * Page 당 목록의 사이즈
	 * 
	 * @return 페이지 당 목록 개수
	 */
	public int getPageSize() {
		return this.pageSize;
	}

	/**
	 * 페이지 번호를 1로 다시 set
	 */
	public void setInitPage() {
		this.page = 1;
	}

	/**
	 * 긁어오려는 페이지를 nex page 로 set
	 */
	public void setNextPage() {
		// No upper bound; the page keeps growing until setInitPage or setPage resets it.
		++this.page;
	}

	/**
	 * 페이지를 설정한다.
	 * 
	 * @param page 페이지 번호
	 * @return {@link ListOption}
	 */
	public ListOption setPage(int page) {
		// No range check; a page of 0 or less gives a negative offset in attachLimitClause.
		this.page = page;
		return this;
	}

	/**
	 * 정렬 필드 및 정렬 순서를 설정한다.
	 * 
	 * @param domain {@link Domain#BAND} 또는 {@link Domain#MEMBER}
	 * @param orderBy 정렬 필드명
	 * @param sortingOrder 정렬 순서
	 * @return {@link ListOption}
	 */
	public ListOption setSorting(Domain domain, String orderBy, SortingOrder sortingOrder) {
		if (Domain.BAND.equals(domain)) {
			// The orderBy is normalized the same way filters are, so "name" is checked against the
			// allowed lists as band_name or user_name.
			bandOrderBy = normalizeFieldName(domain, orderBy);
			bandSortingOrder = sortingOrder;
		} else {
			memberOrderBy = normalizeFieldName(domain, orderBy);
			memberSortingOrder = sortingOrder;
		}
		return this;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("ListOption [pageSize=").append(pageSize).append(", page=").append(page).append(", ").append("bandFilterMap=")
				.append(bandFilters).append(", memberFilterMap=").append(memberFilters).append(", bandOrderBy=").append(bandOrderBy).append(", ")
				.append("bandSortingOrder=").append(bandSortingOrder).append(", memberOrderBy=").append(memberOrderBy).append(", memberSortingOrder=")
				.append(memberSortingOrder).append("]").toString();
	}

	/**
	 * 현재 지정된 필드가 유효한 필드인지 내부 검사로직을 통해 판단한다.
	 * 판단 시 필터 필드, 정렬 필드 등을 검사하여 허용된 필드가 아닌경우 false를 반환한다.
	 * 
	 * @param domains 검사하고자 하는 도메인
	 * @return 유효여부
	 */
	public boolean validate(Domain... domains) {
		// Only checks fields and types; it does not reject an empty filter map or check page and
		// size values.
		boolean isValid = true;

		// Passing no domains counts as invalid, not as nothing to check.
		if (domains != null && domains.length != 0) {

			List domainList = Arrays.asList(domains);

			if (domainList.contains(Domain.BAND)) {
				// List.contains uses equals, so a null orderBy fails this check instead of
				// throwing.
				if (!(ALLOWED_BAND_ORDER_FIELDS.contains(getBandOrderBy()))) {
					isValid = false;
				}

				if (isValid) {
					Iterator iter = this.bandFilters.entrySet().iterator();
					// Stops at the first failing entry; isValid in the loop condition makes the
					// later checks short-circuit.
					while (iter.hasNext() && isValid) {
						Map.Entry entry = (Map.Entry) iter.next();
						String key = (String) entry.getKey();
						Object value = entry.getValue();

						if (!(BAND_FILTER_TYPES.containsKey(key))) {
							isValid = false;
						} else {
							Class type = (Class) BAND_FILTER_TYPES.get(key);
							// Boolean fields hold Integer 0 or 1 after addFilter, so this branch
							// checks for that range instead of type.isInstance.
							if (type == Boolean.class) {
								// Boolean 필터는 addFilter 에서 0/1 정수로 저장된다
								if (value instanceof Integer && ((Integer) value).intValue() <= 1 && ((Integer) value).intValue() >= 0) {
									continue;
								}
								isValid = false;
							} else if (!(type.isInstance(value))) {
								isValid = false;
							}

						}
					}
				}
			}

			// Member checks are skipped once band validation has failed, so the result is still
			// the AND of both.
			if ((domainList.contains(Domain.MEMBER)) && (isValid)) {
				if (!(ALLOWED_MEMBER_ORDER_FIELDS.contains(getMemberOrderBy()))) {
					isValid = false;
				}

				if (isValid) {
					Iterator iter = this.memberFilters.entrySet().iterator();
					while (iter.hasNext() && isValid) {
						Map.Entry entry = (Map.Entry) iter.next();
						String key = (String) entry.getKey();
						Object value = entry.getValue();

						if (!(MEMBER_FILTER_TYPES.containsKey(key))) {
							isValid = false;
						} else {
							Class type = (Class) MEMBER_FILTER_TYPES.get(key);
							if (type == Boolean.class) {
								if (value instanceof Integer && ((Integer) value).intValue() <= 1 && ((Integer) value).intValue() >= 0) {
									continue;
								}
								isValid = false;
							} else if (!(type.isInstance(value))) {
								isValid = false;
							}

						}
					}
				}
			}
		} else {
			isValid = false;
		}

		return isValid;
	}
}
