/*
 * Paging arithmetic for one page of results. It normalizes page number and size, derives the page
 * count, and converts the page to the row offset that BasicRepositoryImpl.find expects.
 */
package cn.gallatec.ott.page;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 一页数据: 页码从 1 开始
 */
@Data
public class OnePage<T> implements Serializable {

    private static final int DEFAULT_PAGE_SIZE = 10;

    private long total;

    private int pageNo;

    private int pageSize;

    private long pages;

    private List<T> list;

    public OnePage(long total, Integer pageNo, Integer pageSize) {
        this.total = total;
        this.pageNo = pageNo == null || pageNo < 1 ? 1 : pageNo;
        this.pageSize = pageSize == null || pageSize < 1 ? DEFAULT_PAGE_SIZE : pageSize;
        // Ceiling division: total 25 with size 10 gives (25 + 9) / 10 = 3 pages, and total 0 gives
        // 0 pages.
        this.pages = (total + this.pageSize - 1) / this.pageSize;
    }

    public int getStart() {
        // Page 3 with size 10 gives offset 20.
        return (pageNo - 1) * pageSize;
    }
}
