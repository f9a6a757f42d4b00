/*
 * Carries the program contents and alarms for one transfer. The lists are stored as passed, so
 * changes the caller makes before sending show up in what is sent.
 */
package ru.dravera.hpsp.bluetooth;

import java.util.List;

import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.model.ProgramContent;

public class TransferData {
    List<ProgramContent> programContents;
    List<Alarm> alarms;

    public TransferData(List<ProgramContent> programContents, List<Alarm> alarms) {
        this.programContents = programContents;
        this.alarms = alarms;
    }

    public List<ProgramContent> getProgramContents() {
        return programContents;
    }

    public List<Alarm> getAlarms() {
        return alarms;
    }
}
