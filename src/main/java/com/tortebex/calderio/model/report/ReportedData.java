package com.tortebex.calderio.model.report;

/**
 * A waitCmd status that carries a parameter object.
 */
public class ReportedData<T> extends BaseReportedData {

    private T paramBean;

    public T getParamBean() {
        return paramBean;
    }

    public void setParamBean(T paramBean) {
        this.paramBean = paramBean;
    }
}
