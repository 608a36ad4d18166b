// Stand-in for the Newland SDK's com.newland.mtype.module.common.security.CertifiedModel.
package com.newland.mtype.module.common.security;

public enum CertifiedModel {
    SYMMETRIC, ASYMMETRIC
}
