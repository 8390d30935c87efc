/*
 * Maps int ids to MenuItem rows through a Hashtable keyed by boxed Integers; put replaces any row
 * sharing an id and get returns null for an unknown one.
 */
package com.game;

import java.util.Hashtable;

/** Rows of one data table, looked up by id. */
public final class DataTable {
   private final Hashtable rows = new Hashtable();

   public final MenuItem get(int id) {
      return (MenuItem) this.rows.get(new Integer(id));
   }

   public final void put(MenuItem row) {
      this.rows.put(new Integer(row.id), row);
   }

   public final void clear() {
      this.rows.clear();
   }
}
