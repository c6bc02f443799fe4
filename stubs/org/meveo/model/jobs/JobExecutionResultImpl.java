// Stand-in for the job platform's result object, which no registry reached here serves.
// It keeps only the two calls that PodEventValidator makes, and records their messages.
package org.meveo.model.jobs;

import java.util.ArrayList;
import java.util.List;

public class JobExecutionResultImpl {
    private final List<String> errors = new ArrayList<>();
    private final List<String> report = new ArrayList<>();

    public JobExecutionResultImpl() {
    }

    public void registerError(String error) {
        errors.add(error);
    }

    public void addReport(String line) {
        report.add(line);
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getReport() {
        return report;
    }
}
