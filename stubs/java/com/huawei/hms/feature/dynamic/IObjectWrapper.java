// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// an object handed across the module boundary.
package com.huawei.hms.feature.dynamic;

public interface IObjectWrapper {
}
