package com.peldatia.android.bandsdk.option;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 요청 필터 및, 정렬 조건 적용
 * 
 * <pre>
 * 멀티 도메인으로 반환되는 밴드 및 멤버 객체 목록에 대한 정렬 조건과 필터 조건을 필요에 의하여 별도로
 * 설정하였을경우 실질적으로 SQL 구문에 적용하여 주는 유틸성 static class 이다.
 * </pre>
 */
public class ListOptionUtils {
	/**
	 * Treats a null or empty array as containing nothing; elements are compared with equals, so a
	 * null element would throw.
	 */
	private static boolean containsDomain(Domain[] domains, Domain domain) {
		boolean contains = false;

		if (domains == null || domains.length == 0) {
			return contains;
		}
		for (Domain d : domains) {
			if (d.equals(domain)) {
				contains = true;
				break;
			}
		}
		
		return contains;
	}

	/**
	 * SQL LIMIT 구문을 형식에 맞게 builder 에 append 시켜준다. 
	 * 
	 * @param builder {@link java.lang.StringBuilder} 문자열 구조 builder
	 * @param listOption {@link ListOption}
	 */
	public static void attachLimitClause(StringBuilder builder, ListOption listOption) {
		if (listOption == null) {
			return;
		}
		int pageSize = listOption.getPageSize();
		int page = listOption.getPage();

		// A page size of 0 asks for no rows at all; a negative size appends nothing because the
		// constructor never yields one.
		if (pageSize == 0) {
			builder.append(" LIMIT 0");
		}
		if (pageSize > 0) {
			// Example: page 3 with size 20 gives "LIMIT 40,20", the offset-then-count form.
			int offset = (page - 1) * pageSize;
			builder.append(" LIMIT ").append(offset).append(',').append(pageSize);
		}
	}

	/**
	 * SQL ORDER BY 구문을 형식에 맞게 builder 에 append 시켜준다.
	 * 
	 * @param builder {@link java.lang.StringBuilder} 문자열 구조 builder
	 * @param listOption {@link ListOption}
	 * @param domains {@link Domain#BAND}, {@link Domain#MEMBER} 가능.
	 */
	public static void attachOrderByClause(StringBuilder builder, ListOption listOption, Domain... domains) {
		// With no domains, nothing is appended, including the ORDER BY keyword itself.
		if (listOption == null || domains == null || domains.length <= 0) {
			return;
		}

		builder.append(" ORDER BY ");
		boolean needComma = false;
		if (containsDomain(domains, Domain.BAND)) {
			// Appends the sorting order's enum name; a null orderBy or order is written as the
			// text "null".
			builder.append(listOption.getBandOrderBy()).append(' ').append(listOption.getBandSortingOrder());
			needComma = true;
		}

		if (containsDomain(domains, Domain.MEMBER)) {
			if (needComma) {
				builder.append(',');
			}
			// Band columns come before member columns, separated by a comma only when both domains
			// are given.
			builder.append(listOption.getMemberOrderBy()).append(' ').append('\n').append(listOption.getMemberSortingOrder());
		}
	}

	/**
	 * SQL WHERE 구문을 형식에 맞게 builder 에 append 시켜준다.
	 * 
	 * @param builder {@link java.lang.StringBuilder} 문자열 구조 builder
	 * @param listOption {@link ListOption}
	 * @param params builder에 append 된 필터 필드에 따라 필터 값이 자동으로 삽입됨.
     * @param domains {@link Domain#BAND}, {@link Domain#MEMBER} 가능.
	 */
	public static void attachWhereClause(StringBuilder builder, ListOption listOption, List params, boolean displayWhereClause, Domain... domains) {
		if (listOption == null || domains == null || domains.length <= 0) {
			return;
		}

		if (containsDomain(domains, Domain.BAND)) {
			for (Iterator iterator = listOption.getBandFilterEntrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();

				// The WHERE keyword is written once, before the first filter, and only if the
				// caller asks; with no filters nothing is appended.
				if (displayWhereClause) {
					builder.append(" WHERE ");
					displayWhereClause = false;
				}
				// The AND decision depends on params being non-empty, so a params list passed in
				// already filled causes AND before the first condition.
				if (params.size() > 0) {
					builder.append(" AND ");
				}
				builder.append((String) entry.getKey()).append(" = ?\n");
				// Values are sent as strings: Boolean filters go in as "1" or "0" because
				// addFilter stored them as integers.
				params.add(entry.getValue().toString());
			}
		}

		if (containsDomain(domains, Domain.MEMBER)) {
			for (Iterator iterator = listOption.getMemberFilterEntrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();

				if (displayWhereClause) {
					builder.append(" WHERE ");
					displayWhereClause = false;
				}
				if (params.size() > 0) {
					builder.append(" AND ");
				}
				builder.append((String) entry.getKey()).append(" = ?\n");
				params.add(entry.getValue().toString());
			}
		}
	}
}
