/*
 * Checked exception for a name clash. It records where the clash happened, as the parent path and
 * id and the file path and name, and which kind of clash it was. All five values are fixed at
 * construction and only read back afterwards.
 */
package pl.brilemex.client.ex;

public class FileExistsException extends Exception {
    /**
     * Kind of clash; the constructor stores whatever value it is given, including null.
     */
    public static enum ExceptionType {
        UPLOAD,
        LOCAL,
        SERVER
    }
    private final String parentPath;
    private final String filePath;
    private final Long parentId;
    private final String fileName;
    private final ExceptionType exceptionType;

    public FileExistsException (String parentPath, String filePath, Long parentId, String fileName, ExceptionType exceptionType)
    {
        this.parentPath = parentPath;
        this.filePath = filePath;
        this.parentId = parentId;
        this.fileName = fileName;
        this.exceptionType = exceptionType;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getFileName() {
        return fileName;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }
}
