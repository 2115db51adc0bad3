package com.evvera.apputils.screenshot
