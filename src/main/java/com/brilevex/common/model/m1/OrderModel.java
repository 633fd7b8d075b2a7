/*
 * Persisted two-byte command pair made of an order code and one data byte. The one-argument
 * constructor sets only data1, so order keeps its default of 0.
 */
package com.brilevex.common.model.m1;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("OrderModel")
public class OrderModel extends BaseModel {
    public byte order;
    public byte data1;

    public OrderModel(byte order, byte data1) {
        this.order = order;
        this.data1 = data1;
    }

    public OrderModel(byte data1) {
        this.data1 = data1;
    }

    @Override
    public String toString() {
        return "OrderModel{" +
                "order=" + order +
                ", data1=" + data1 +
                "} " + super.toString();
    }
}
