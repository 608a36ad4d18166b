/*
 * Exposes the device's file system as a standard file I/O module by turning each call into a
 * request object that the FileUpdater given at construction executes. Queries cast the returned
 * object to the matching response type and read one field from it, while delete and rename only
 * send their request. Directory access is handed to a FileDirectory that shares the same
 * transport.
 */
package com.newland.me.module.fileio;

import com.newland.me.command.file.DeleteFileRequest;
import com.newland.me.command.file.FileDirectory;
import com.newland.me.command.file.FileExistsRequest;
import com.newland.me.command.file.RenameFileRequest;
import com.newland.me.command.file.SpaceInfoRequest;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.fileio.DeviceFileDirector;
import com.newland.mtype.module.common.fileio.DeviceFileIO;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;
import com.newland.mtypex.transport.FileUpdater;

import java.nio.channels.FileChannel;

/**
 * <pre>
 * 描述	：FileIO模块实现
 * </pre>
 */
public class FileIOModule extends AbstractDeviceModule
        implements DeviceFileIO {

    /**
     * Shared by every request this module sends and by each FileDirectory it creates.
     */
    private FileUpdater transport;

    /**
     * @param deviceSession 设备会话
     * @param fileUpdater   文件指令传输实现类
     */
    public FileIOModule(DeviceSession deviceSession, FileUpdater fileUpdater) {
        super(deviceSession);
        this.transport = fileUpdater;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_FILEIO;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public void close(String s) {

    }
    @Override
    public void delete(String s) {
        transport.execute(new DeleteFileRequest(s));
    }
    @Override
    public boolean exists(String s) {
        // The cast expects the transport to return a FileExistsRequest.Response for this request;
        // any other type throws ClassCastException here.
        return ((FileExistsRequest.Response) transport.execute(new FileExistsRequest(s))).isExists();
    }
    
    @Override
    public FileChannel open(String s) {

        return null;
    }
    @Override
    public DeviceFileDirector openDirect(String s) {
        // The directory object gets this module's transport, so its own requests go down the same
        // channel.
        return new FileDirectory(transport, s);
    }
    @Override
    public void rename(String s, String s1) {
        transport.execute(new RenameFileRequest(s, s1));
    }

    @Override
    public int totalSpace() {
        // Each call sends its own SpaceInfoRequest, so totalSpace and usedSpace read their values
        // from two separate device replies.
        return ((SpaceInfoRequest.Response) transport.execute(new SpaceInfoRequest())).getTotalSpace();
    }

    @Override
    public int usedSpace() {
        return ((SpaceInfoRequest.Response) transport.execute(new SpaceInfoRequest())).getUsedSpace();
    }

}
