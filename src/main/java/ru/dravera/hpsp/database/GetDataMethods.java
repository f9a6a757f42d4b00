/*
 * Returns the programs, with durations, of a course. The auto course, id -1, gets its programs
 * from a separate handler query. When max_time is non-zero and their total duration exceeds it,
 * every content step is scaled down by the same factor. All other ids go straight to the handler.
 */
package ru.dravera.hpsp.database;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.model.ProgramContent;

public class GetDataMethods {

    /**
     * course_id is unboxed for the comparison, so a null id throws NullPointerException; max_time
     * 0 turns scaling off.
     */
    public static List<Program> getProgramsWithTimeByCourse(DatabaseHandler dbH, Long course_id, int max_time) {
        if(course_id == -1){
            List<Program> programs = new ArrayList<>();
            programs.addAll(dbH.getProgramsWithTimeForAutoCourse());
            if(max_time!=0) {
                int total_time = 0;
                for (int i = 0; i < programs.size(); i++) {
                    total_time += programs.get(i).getDuration();
                }
                if (total_time > max_time) {
                    // scale durations down so the total does not exceed max_time seconds
                    double coef = max_time / (double) total_time;
                    for (int i = 0; i < programs.size(); i++) {
                        // Contents are loaded again from the handler, scaled, summed into the
                        // program's new duration and attached with the factor used.
                        List<ProgramContent> program_contents = dbH.getProgramContents(programs.get(i).getId());
                        int total = 0;
                        for (int j = 0; j < program_contents.size(); j++) {
                            program_contents.get(j).setDuration(((int) (Math.round(program_contents.get(j).getDuration() * coef))));
                            total += (program_contents.get(j).getDuration());
                        }
                        programs.get(i).setDuration(total);
                        programs.get(i).setDurationCoef(coef);
                        programs.get(i).setProgramContents(program_contents);
                    }
                }
            }
            return programs;
        }
        return dbH.getProgramsWithTimeByCourse(course_id);
    }

}
