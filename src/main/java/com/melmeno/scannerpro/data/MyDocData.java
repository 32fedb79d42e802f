/*
 * Wraps one document file with its JPG thumbnail and derives the document's type and display name
 * from that file when it is built. The type comes from PdfUtils checks, PDF first and then Excel,
 * with TXT as the fallback; the name is the file name up to its last dot. getJpgFile builds or
 * finds a thumbnail when none is on disk. reName and delete handle the document, its thumbnail and
 * the per-page original JPEGs together, the last keyed by name and page count. Text documents can
 * be read, overwritten and copied to the clipboard.
 */
package com.melmeno.scannerpro.data;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.app.MyApp;
import com.melmeno.scannerpro.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyDocData {

    public enum DOC_TYPE{
        PDF, TXT,EXCEL
    }
    /**
     * May be null or point to a file that no longer exists; getJpgFile fills it in when first
     * asked.
     */
    private File JpgFile;
    private DOC_TYPE fileType = DOC_TYPE.PDF;
    private String fileName = "";
    private boolean isEncrypted = false;

    /**
     * doc must be non-null and its name must contain a dot, otherwise substring gets -1 and
     * throws; "scan.pdf" gives the name "scan".
     */
    public MyDocData(File doc,File jpg){
        docFile = doc;
        JpgFile = jpg;
        fileType = getType(doc);
        String path = doc.getName();
        fileName = path.substring(0,path.lastIndexOf("."));
        if(isPdfFile()){
            isEncrypted = PdfUtils.isPdfEncrypted(doc);
        }

    }

    public String getFileName(){
        return fileName;
    }


    public DOC_TYPE getType(File file) {
        if (PdfUtils.isPdfFile(file)) {
            return DOC_TYPE.PDF;
        }else if(PdfUtils.isExcelFile(file)){
            return DOC_TYPE.EXCEL;
        } else {
            return DOC_TYPE.TXT;
        }
    }

    public boolean isEncrypted(){
        return isEncrypted;
    }

    /**
     * When the thumbnail is missing, an unencrypted PDF gets its first page saved as a JPG under
     * the document's name. Any other document uses "<name>.jpg" in the document folder, then the
     * shared default thumbnail, which is written from the app icon when it is absent. On an
     * exception the current value is returned and may be null or missing.
     */
    public File getJpgFile() {
        try{
            if( JpgFile == null || !JpgFile.exists()){
                if(isPdfFile() && !isEncrypted){

                    Bitmap bitmap = OfficeUtils.pdfFirstPageThunbNail(docFile);
                    File jpgFile = JPGUtil.imgTransformJpg(bitmap,fileName );
                    BitmapUtils.recycleBitmap(bitmap);
                    JpgFile = jpgFile;
                }else{
                    JpgFile = new File(ScanConstants.ALL_DOC_FILE_PATH + "/" + fileName + ".jpg" );
                    if(!JpgFile.exists()){
                        JpgFile = new File(ScanConstants.ALL_DOC_FILE_PATH + "/" + "scanner_doc_thumb_nail" + ".jpg" );
                    }
                    if(!JpgFile.exists()){
                        Bitmap bitmap = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.mipmap.ic_normal_file,null);
                        // JpgFile already points at this path, so the file written here is the one
                        // returned.
                        BitmapUtils.saveBitmapToLocal(ScanConstants.ALL_DOC_FILE_PATH + "/" + "scanner_doc_thumb_nail" + ".jpg", bitmap);
                        BitmapUtils.recycleBitmap(bitmap);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("error", "MyDocData.java getJpgFile() error");
        }
        return JpgFile;
    }

    public void setJpgFile(File mJpgFile) {
        JpgFile = mJpgFile;
    }

    public boolean isPdfFile(){
        return fileType == DOC_TYPE.PDF;
    }

    public boolean isExcelFile(){
        return fileType == DOC_TYPE.EXCEL;
    }

    public boolean isTxtFile(){
        return fileType == DOC_TYPE.TXT;
    }

    public DOC_TYPE getFileType(){
        return fileType;
    }

    private File docFile;

    public File getDocFile() {
        return docFile;
    }


    public void setDocFile(File file) {
        this.docFile = file;
    }

    public String getDocName() {
        return fileName;
    }

    /**
     * Non-PDFs and missing PDFs count as one page; the count keys the per-page original JPEGs.
     */
    public int getPageCount(){
        if(docFile != null && docFile.exists() && isPdfFile()){
            return PdfUtils.getPdfPageCount(docFile);
        }
        return 1;
    }

    public boolean isDocFileExist(){
        if(docFile == null){
            return false;
        }else{
            boolean exists = false;
            // An exception from exists() is treated the same as a missing file.
            try {
                exists = docFile.exists();
            }catch (Exception e){
                return false;
            }
           if(!exists){
               return false;
           }
        }
        return true;
    }

    /**
     * Renaming "scan.pdf" to "report" gives "report.pdf" and "report.jpg". It fails at once if the
     * target document name exists, and succeeds only when both renames succeed. A missing
     * thumbnail counts as renamed, and a failed thumbnail rename moves the document back.
     */
    public boolean reName(final String newName){
        try{
            String nameSuffix = isPdfFile() ? ".pdf" : (isExcelFile() ? ".xlsx" : ".txt");
            if (new File(docFile.getParent(), newName + nameSuffix).exists()) return false;
            boolean renamePdfSuccess = false;
            boolean renameJpgSuccess = JpgFile == null || !JpgFile.exists(); // 没有缩略图时不用改名
            File newDocFile = docFile;
            File newJpgFile = JpgFile;
            if(docFile != null && docFile.exists()){
                newDocFile = new File(docFile.getParent() + File.separator + newName + nameSuffix);
                renamePdfSuccess = docFile.renameTo(newDocFile);
            }

            if(JpgFile != null && JpgFile.exists()){
                newJpgFile = new File(JpgFile.getParent() + File.separator + newName + ".jpg");
                renameJpgSuccess = JpgFile.renameTo(newJpgFile);
            }

            if(renamePdfSuccess && renameJpgSuccess){
                docFile = newDocFile;
                JpgFile = newJpgFile;
                // Must run before fileName is reassigned, because it needs the old name to find
                // the per-page JPEGs.
                PdfUtils.updateDocAllOriginalJpegName(fileName,newName,getPageCount());
                String path = getDocFile().getName();
                fileName = path.substring(0,path.lastIndexOf("."));
                return true;
            }
            if(renamePdfSuccess){
                newDocFile.renameTo(docFile); // 缩略图改名失败，文档改回原名
            }
            return false;
        }catch (Exception e){
            return false;
        }

    }

    public void delete(){
        try {
            // Read before deleting, since a deleted PDF can no longer report its page count; every
            // error in this method is swallowed.
            int pageCount = getPageCount(); // 文档删除后就读不到页数了
            if(docFile != null && docFile.exists()){
                docFile.delete();
            }
            if(JpgFile != null && JpgFile.exists()){
                JpgFile.delete();
            }
            PdfUtils.deleteAllDocOriginalJpegLocalFile(getDocName(), pageCount);
        }catch (Exception e){
        }
    }

    /**
     * Formats the document's last-modified time, not a stored creation time, in the device's
     * default time zone.
     */
    public String getCreateTime(){
        Calendar cal = Calendar.getInstance();
        long time = getDocFile().lastModified();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        cal.setTimeInMillis(time);
        return formatter.format(cal.getTime());
    }

    /**
     * Reads as UTF-8 and ends each line with "\n", so "a\r\nb" becomes "a\nb\n"; non-text files,
     * missing files and read errors give "".
     */
    public String readTxt(){
         String resultString = "";
        if(isTxtFile() && docFile.exists()){
            try {
                String encoding = "utf-8";
                InputStreamReader read = new InputStreamReader(
                        new FileInputStream(docFile),encoding);//考虑到编码格式
                BufferedReader bufferedReader = new BufferedReader(read);
                try {
                    String lineTxt = "";
                    StringBuilder builder = new StringBuilder("");
                    while((lineTxt = bufferedReader.readLine()) != null){
                        builder.append(lineTxt);
                        builder.append("\n");
                    }
                    return builder.toString();
                } finally {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultString;
    }

    /**
     * Replaces the whole content with the trimmed text, turning null into ""; it returns false for
     * non-text documents, missing files or write errors.
     */
    public boolean save2txt(String txt){
        if(isTxtFile() && docFile.exists()){
            if(txt == null || TextUtils.isEmpty(txt)){
                txt = "";
            }
            try {
                String encoding = "utf-8";
                if (!docFile.exists()) {
                    docFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(docFile);
                try {
                    OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
                    osw.write(txt.trim());
                    osw.close();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * The clip is labeled with the app name, and empty or null text becomes an empty clip.
     */
    public void setClipboard(Context context,String txt){
        ClipboardManager clipboardManager = (ClipboardManager)context.getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        String content = AppUtils.getAppName(context);
        ClipData clipData = ClipData.newPlainText(content, TextUtils.isEmpty(txt)? "" : txt);
        clipboardManager.setPrimaryClip(clipData);
    }
}
