package com.taobao.vsearch.client.response;

import com.taobao.vsearch.common.VSearchDocumentList;
import com.taobao.vsearch.common.util.NamedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分组的Response<br/>
 * field collapse collapse the search results with same field value.
 * a NamedList<Object> is used to store collapse results
 * grouped by collapse_id
 */
public class FieldCollapseResponse {
	private final String collapseField;
	private final List<CollapseGroup> collapseGroups;

	/**
	 * Expects "field" (String) and "results" (NamedList) in collapseInfo. If "results" is absent,
	 * a NullPointerException is thrown at size(). Groups keep the order of "results", one group
	 * per entry, with the entry name used as the group id.
	 */
	@SuppressWarnings("unchecked")
	public FieldCollapseResponse(NamedList<Object> collapseInfo) {
		// 获得分组的字段
		collapseField = (String) collapseInfo.get("field");
		// 获得分组的结果{@link CollapseGroup}
		NamedList<Object> collapseResult = (NamedList<Object>) collapseInfo.get("results");
		// 保存分组数据
		collapseGroups = new ArrayList<CollapseGroup>(collapseResult.size());
		for (int i = 0; i < collapseResult.size(); i++) {
			String collapseGroupId = collapseResult.getName(i);
			NamedList<Object> collapseGroupResult = (NamedList<Object>) collapseResult.get(collapseGroupId);
			collapseGroups.add(new CollapseGroup(collapseGroupId, collapseGroupResult));
		}
	}

	/**
	 * 获得分组的字段
	 * @return
	 */
	public String getCollapseField() {
		return collapseField;
	}

	/**
	 * 获得分组的Groups
	 * @return
	 */
	public List<CollapseGroup> getCollapseGroups() {
		// Returns the internal list itself, so callers' changes are visible here.
		return collapseGroups;
	}

	/**
	 * A non-static inner class, so each group holds a reference to its enclosing response.
	 */
	public class CollapseGroup {
		private final String collapseGroupId;
		// The field value this collapse group is collapsed on
		private final String fieldValue;
		// The number of documents within this collapse group
		private final Integer collapseCount;
		private final VSearchDocumentList collapsedDocuments;
		// The result of collapse aggregate functions
		private final Map<String, String> aggregateFunctions = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		public CollapseGroup(String collapseGroupId,
				NamedList<Object> collapseGroupResult) {
			this.collapseGroupId = collapseGroupId;
			this.fieldValue = (String) collapseGroupResult.get("fieldValue");
			// Stays null when "collapseCount" is absent. getCollapseCount() then throws
			// NullPointerException when unboxing.
			this.collapseCount = (Integer) collapseGroupResult.get("collapseCount");
			this.collapsedDocuments = (VSearchDocumentList) collapseGroupResult.get("collapsedDocs");

			NamedList<Object> aggregateFunctionsData = (NamedList<Object>) collapseGroupResult.get("aggregate");
			// Without an "aggregate" entry, the map is left empty rather than null.
			if (aggregateFunctionsData == null)
				return;
			for (int i = 0; i < aggregateFunctionsData.size(); i++) {
				String functionName = aggregateFunctionsData.getName(i);
				// Each aggregate result must be a String, or a ClassCastException is thrown here.
				String functionResult = (String) aggregateFunctionsData.get(functionName);
				aggregateFunctions.put(functionName, functionResult);
			}
		}

		/**
		 * return collapseGroup id
		 * 
		 * @return
		 */
		public String getCollapseGroupId() {
			return collapseGroupId;
		}

		/**
		 * return The field value this collapse group is collapsed on
		 * 
		 * @return
		 */
		public String getFieldValue() {
			return fieldValue;
		}
		
		/**
		 * return The number of documents within this collapse group
		 * 
		 * @return
		 */
		public int getCollapseCount() {
			return collapseCount;
		}

		/**
		 * return the documents list within the collapseGroup
		 * 
		 * @return
		 */
		public VSearchDocumentList getCollapsedDocuments() {
			return collapsedDocuments;
		}
		
		/**
		 * return The result of collapse count aggregate functions 
		 * 
		 * @return
		 */
		public Map<String, String> getAggregateFunctions() {
			// Returns the internal map itself, not a copy.
			return aggregateFunctions;
		}
		
	}

}
