package com.huawei.hihealthkit;

/** Stand-in for the Huawei Health app kit's HiHealthDataQueryOption: a query's options (defaults). */
public class HiHealthDataQueryOption {
}
