// Stand-in for the Newland SDK's com.newland.mtype.module.common.security.SecurityModule (a terminal module).
package com.newland.mtype.module.common.security;

import com.newland.mtype.DeviceInfo;

public interface SecurityModule {
    void updateTrackPublicKey(byte[] key);
    void updatePinPublicKey(byte[] key);
    void updateDeviceInfo(byte[] info);
    void updateIdentifySecurity(CertifiedModel model, byte[] data);
    AuthenticationResult generateAsymmetricData(int type, int pubKeyIndex, int randomLen);
    AuthenticationResult bidirectionalAuthentication(AuthenticationType type, AuthDataMode mode, int returnLen, int keyIndex, byte[] workKey, byte[] authData, byte[] random);
    String deviceIdentify(CertifiedModel model, byte[] data);
    void serverIdentify(CertifiedModel model, byte[] data);
    DeviceInfo getDeviceInfo();
    void setCSN(String csn);
    byte[] getSecurityRandom();
    DeviceInfo getDeviceInfoByAudio();
}
