/*
 * Reports a shooting mode parameter change as the mode name, the parameter name and an integer
 * value.
 */
package com.brilevex.atom2.myinterface;

public interface ShootModelLisener {

    void shootModelParmaterChange(String shootModel,String parmaterName,int parmaterValue);
}
