import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.cytemex.pod.PodEventValidator;
import org.meveo.model.jobs.JobExecutionResultImpl;

/**
 * Does what the calling job does with each CSV file named on the command line: validate it,
 * move it to ongoing/, parse it, and move it to processed/ (or rejected/).
 */
public class PodEventExample {
    public static void main(String[] args) {
        for (String arg : args) {
            JobExecutionResultImpl result = new JobExecutionResultImpl();
            PodEventValidator validator = new PodEventValidator(result, Path.of(arg).toAbsolutePath());
            System.out.println("== " + arg);
            if (!validator.isFileValid()) {
                validator.toRejectedFolder();
            } else {
                validator.toOngoingFolder();
                List<Map<String, Object>> rows = validator.toPodEvents(validator.getFileName().contains(PodEventValidator.PS_B2B_FILE));
                if (rows != null) {
                    rows.forEach(System.out::println);
                    if (result.getErrors().isEmpty()) {
                        validator.toProcessedFolder();
                    }
                }
            }
            System.out.println("errors: " + result.getErrors());
            System.out.println("report: " + result.getReport());
        }
    }
}
