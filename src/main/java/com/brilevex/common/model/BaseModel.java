/*
 * Abstract base for the stored models: it carries the auto-increment primary key in column _id,
 * which every subclass table inherits, and a TAG set to the runtime subclass's simple name, not
 * BaseModel.
 */
package com.brilevex.common.model;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.io.Serializable;

@Table("BaseMode")
public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = 7981560250804078637L;
    /**
     * 定义父类的id，所有子类数据表都包含这一列
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("_id")
    public int id;

    public String TAG = this.getClass().getSimpleName();

    @Override
    public String toString() {
        return "BaseModel{" +
                "id=" + id +
                '}';
    }
}
