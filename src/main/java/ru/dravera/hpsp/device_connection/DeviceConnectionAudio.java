/*
 * Plays the selected item on the phone instead of sending it to a device, by opening
 * PlaybackActivity with a one-track list.
 */
package ru.dravera.hpsp.device_connection;

import android.content.Intent;

import java.util.ArrayList;

import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.playback.PlaybackActivity;
import ru.dravera.hpsp.playback.Track;

public class DeviceConnectionAudio extends DeviceConnection {
    public DeviceConnectionAudio() {
        this.setDeviceConnectionType(DeviceConnectionType.audio);
    }

    public void init() {
        super.init();
    }

    protected void startWriteCourses(){
        super.startWriteCourses();
        writeAudio();
    }

    /**
     * Only PLAY_LIST and PLAY_LIST_FULL start playback; other types do nothing. PLAY_LIST makes a
     * Course track and PLAY_LIST_FULL a Program track, each carrying the current id and
     * coefficient.
     */
    public void writeAudio() {
        if (this.getTypeEnum() == TypeEnum.PLAY_LIST || this.getTypeEnum() == TypeEnum.PLAY_LIST_FULL) {
            ArrayList<Track> trackList = new ArrayList<>();
            switch (this.getTypeEnum()) {
                case PLAY_LIST:
                    trackList.add(new Track(Course.class, this.getmId(), this.getCoef()));
                    break;
                case PLAY_LIST_FULL:
                    trackList.add(new Track(Program.class, this.getmId(), this.getCoef()));
                    break;
            }
            Intent intent = new Intent(this.getContext(), PlaybackActivity.class);
            intent.putParcelableArrayListExtra("ru.dravera.hpsp.EXTRA_TRACKLIST", trackList);
            this.getContext().startActivity(intent);
        }
    }
}
