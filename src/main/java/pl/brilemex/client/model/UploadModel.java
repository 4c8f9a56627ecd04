/*
 * Carries the details of one upload: the target path and name, the parent folder, the upload URL,
 * the local file path and a byte count. Every value is fixed by the constructor. The only
 * exception is the uploading flag, which starts false and is the one setter-backed field.
 */
package pl.brilemex.client.model;

public class UploadModel {

    private String path;
    private String fileName;
    private String parentPath;
    private Long parentId;
    private String uploadUrl;
    private String filePath;
    private int bytesWrite;
    /**
     * Not set by the constructor, so it is false until setUploading is called.
     */
    private boolean uploading;

    public UploadModel(String path, String fileName, String parentPath, Long parentId, String uploadUrl, String filePath, int bytesWrite) {
        this.path = path;
        this.fileName = fileName;
        this.parentPath = parentPath;
        this.parentId = parentId;
        this.uploadUrl = uploadUrl;
        this.filePath = filePath;
        this.bytesWrite = bytesWrite;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getParentPath() {
        return parentPath;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getBytesWrite() {
        return bytesWrite;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }
}
