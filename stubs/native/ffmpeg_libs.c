/* Stands in for the recorder's FFmpeg libraries (avutil, swscale, swresample, avcodec, avformat, avfilter, avdevice),
   which RecordVideo only loads: an empty library; the recording itself is in record_stream.c. */
