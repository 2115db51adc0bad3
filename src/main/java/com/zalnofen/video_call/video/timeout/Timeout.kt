package com.zalnofen.video_call.video.timeout
