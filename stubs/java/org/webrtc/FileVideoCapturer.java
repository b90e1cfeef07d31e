package org.webrtc;

import java.io.FileInputStream;
import java.io.IOException;

/** Plain stand-in of the WebRTC media engine's video file source: opens the file, captures nothing. */
public class FileVideoCapturer implements VideoCapturer {

    public FileVideoCapturer(String inputFile) throws IOException {
        new FileInputStream(inputFile).close();
    }
}
