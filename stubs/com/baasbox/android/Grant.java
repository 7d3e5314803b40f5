// Stand-in for the BaasBox SDK's Grant (access rights on server objects; see BaasBox).
package com.baasbox.android;

public enum Grant { READ, UPDATE, DELETE, ALL }
