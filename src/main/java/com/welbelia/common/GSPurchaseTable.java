/*
 * Wraps the native table named PurchaseTable, whose columns hold each item's id, consumable flag,
 * name, price and state. Names and prices are written straight into the table, while purchase
 * states live in a concurrent Java map keyed by item id and reach the table's state column only
 * when UpdatePurchaseTable runs. The table handle is looked up lazily and cleared by onDestroy.
 */
package com.welbelia.common;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

public class GSPurchaseTable {
	public static final int PURCHASE_TABLE_COLUMN_ID = 0;
	public static final int PURCHASE_TABLE_COLUMN_CONSUMABLE = 1;
	public static final int PURCHASE_TABLE_COLUMN_NAME = 2;
	public static final int PURCHASE_TABLE_COLUMN_PRICE = 3;
	public static final int PURCHASE_TABLE_COLUMN_STATE = 4;

	public static final String PURCHASE_TABLE_NAME = "PurchaseTable";
	public static final String PURCHASE_TABLE_STATE_PURCHASED = "purchased";
	public static final String PURCHASE_TABLE_STATE_UNPURCHASED = "unpurchased";
	public static final String PURCHASE_TABLE_STATE_PENDING = "pending";
	
	/**
	 * Zero means not yet looked up; init fetches it on demand and onDestroy resets it so the next
	 * access looks it up again.
	 */
	private static long _purchaseTableHandle = 0;
	/**
	 * Item id to state string; an id first seen through ItemId or GetRowForItemId starts as
	 * unpurchased, and those methods never overwrite an existing entry.
	 */
	private static AbstractMap<String, String> _purchases = new ConcurrentHashMap<String, String>();

	private static void init() {
		if (_purchaseTableHandle == 0) {
			_purchaseTableHandle = GameState.GetTableNamed(PURCHASE_TABLE_NAME);
		}
	}

	public static void onDestroy() {
		_purchaseTableHandle = 0;
	}

	public static int NumberOfRows() {
		init();
		return GameState.NumberOfRows(_purchaseTableHandle);
	}

	public static String ItemId(int row) {
		String result = null;
		if (row >= 0 && row < NumberOfRows()) {
			init();
			result = GameState.CellValue(_purchaseTableHandle, row, PURCHASE_TABLE_COLUMN_ID);
			
			if(result != null && result.length() > 0 && !_purchases.containsKey(result))
			{
				_purchases.put(result, PURCHASE_TABLE_STATE_UNPURCHASED);
			}
		}
		return result;
	}

	public static boolean IsConsumable(int row) {
		boolean result = false;
		if (row >= 0 && row < NumberOfRows()) {
			init();
			String resultStr = GameState.CellValue(_purchaseTableHandle, row, PURCHASE_TABLE_COLUMN_CONSUMABLE);
			// Only "true" in any letter case or "1" count as consumable; any other value, or a row
			// out of range, gives false.
			if("true".equalsIgnoreCase(resultStr) || "1".equals(resultStr)) {
				result = true;
			}
		}
		return result;

	}

	public static int GetRowForItemId(String itemId) {
		int result = -1;
		int numRows = NumberOfRows();
		// Linear scan from row 0, so the first row with a matching id wins; -1 when none matches.
		for (int i = 0; i < numRows; i++) {
			String testId = ItemId(i);
			if (testId.equals(itemId)) {
				result = i;
				break;
			}
		}
		if(result >= 0 && !_purchases.containsKey(itemId))
		{
			_purchases.put(itemId, PURCHASE_TABLE_STATE_UNPURCHASED);
		}
		return result;
	}
	public static void SetItemName(int row, String name)
	{
		init();
		if (row >= 0 && row < NumberOfRows()) {
		GameState.SetCellValue(_purchaseTableHandle, row, PURCHASE_TABLE_COLUMN_NAME, name);
		}
	}
	public static void SetItemPrice(int row, String price)
	{
		init();
		if (row >= 0 && row < NumberOfRows()) {
			
		GameState.SetCellValue(_purchaseTableHandle, row, PURCHASE_TABLE_COLUMN_PRICE,price);
		}
	}

	public static String GetItemState(int row) {
		String state = PURCHASE_TABLE_STATE_UNPURCHASED;
		init();
		// An out-of-range row reports unpurchased; an in-range one reports the map entry, which
		// ItemId has just created if the id was non-empty and missing.
		if (row >= 0 && row < NumberOfRows()) {
			String itemId = ItemId(row);
			state = _purchases.get(itemId);
		}
		
		return state;
	}

	public static void SetItemState(int row, String state) {
		init();
		if (row >= 0 && row < NumberOfRows()) {
			String itemId = ItemId(row);
			// Only the map changes; the table's state column follows on the next
			// UpdatePurchaseTable.
			_purchases.put(itemId, state);
		}
	}
	public static void UpdatePurchaseTable()
	{
		GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		// Runs at once if called on the render thread, otherwise on the next frame after the game
		// has initialized; only ids present in the map are written.
		gameRenderer.threadSafeRaiseEvent(new Runnable(){
			@Override
			public void run() {
				init();
				
				int numRows = NumberOfRows();
				
				for(int index = 0; index < numRows; ++index)
				{
					String id = ItemId(index);
					if(id != null && id.length() > 0 && _purchases.containsKey(id))
					{
						String state = _purchases.get(id);
						GameState.SetCellValue(_purchaseTableHandle, index, PURCHASE_TABLE_COLUMN_STATE,state);
					}
				}
			}
			
		});
	}


}
