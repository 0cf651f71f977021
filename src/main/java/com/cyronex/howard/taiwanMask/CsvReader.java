package com.cyronex.howard.taiwanMask;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {

    //預設字串分隔符號(分隔一般格子)
    private  String SEPARATOR = ",";

    //預設的字集
    private String CHARSET = "GBK";

    private static CsvReader instance = null;

    /**
     * One shared instance; each call overwrites the separator and charset for every holder.
     */
    public static CsvReader getInstance(String separator, String charset) {
        if (instance == null) {
            instance = new CsvReader();
        }
        instance.CHARSET = charset;
        instance.SEPARATOR = separator;
        return instance;
    }

    private CsvReader() {

    }

    /**
     * Any short row, non-numeric count or failed read aborts the whole parse and returns null,
     * never a partial list.
     */
    public ArrayList<MaskBean> getCSVData(BufferedReader reader) {
    try {
        //获取所有行数据
        List<String[]> lines = getRowsData(reader);
        ArrayList<MaskBean> csvDatas = new ArrayList<>();
        //获取csv中数据，从标题行下一行
        for (int i = 1; i < lines.size(); i++) {
            MaskBean maskBean = new MaskBean();

            maskBean.setCode(lines.get(i)[0]);
            maskBean.setName(lines.get(i)[1]);
            // "台" is normalised to "臺" before width conversion so both spellings compare equal.
            maskBean.setAddress(fullWidth2halfWidth(lines.get(i)[2].replace("台","臺")));
            maskBean.setPhone(lines.get(i)[3]);
            maskBean.setAdultCount(Integer.parseInt(lines.get(i)[4]));
            maskBean.setChildCount(Integer.parseInt(lines.get(i)[5]));
            maskBean.setUpdateTime(lines.get(i)[6]);
            csvDatas.add(maskBean);
        }
        return csvDatas;
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    return null;
}

    /**
     * @description :全形轉半形字串
     * @param src 輸入字串
     * @return 轉換後的字串
     */
    private String fullWidth2halfWidth(String src) {
        if (src != null && src.length() > 0) {
            char[] c = src.toCharArray();
            for (int i = 0; i < c.length; i++) {
                // Full-width ASCII shifts down by 65248, e.g. 65297 becomes 49 ('1').
                if (c[i] >= 65281 && c[i] <= 65374) {
                    c[i] = (char) (c[i] - 65248);
                } else if (c[i] == 12288) { //全形空格
                    c[i] = (char) 32;
                }
            }
            return new String(c);
        } else {
            return "";
        }

    }



    private List<String[]> getRowsData(BufferedReader reader) {
        List<String[]> csvFileList = new ArrayList<>();

        try {
            String line = "";
            //讀取資料
            while ((line = reader.readLine()) != null) {
                // Split only on separators outside double quotes, keeping trailing empty fields;
                // quoted fields lose their quotes and "" becomes ".
                String[] fileds = line.split(SEPARATOR + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                for (int i = 0; i < fileds.length; i++)
                    fileds[i] = fileds[i].replaceAll("^\"|\"$", "").replace("\"\"", "\"");
                csvFileList.add(fileds);
            }
        } catch (IOException e) {
            // A failed read must not pass for the whole file: getCSVData then returns null.
            throw new RuntimeException(e);
        }finally {
            // The reader is closed here, so callers must not reuse it.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return csvFileList;
    }


    /**
     * @description :欄位的第一個字母轉換成大寫
     * @param str 傳入的欄位字串
     * @return 處理後的字串
     */
    private String getFirstUpperCase(String str) {
        char[] cs = str.toCharArray();
        cs[0] = String.valueOf(cs[0]).toUpperCase().toCharArray()[0];
        return new String(cs);
    }

}
