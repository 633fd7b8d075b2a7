// Stands in for LiteOrm's (com.litesuits.orm, not served by any registry) AssignType: how a
// primary key gets its value.
package com.litesuits.orm.db.enums;

public enum AssignType {
    /** The object carries its own key. */
    BY_MYSELF,
    /** SQLite assigns the key on insert. */
    AUTO_INCREMENT
}
