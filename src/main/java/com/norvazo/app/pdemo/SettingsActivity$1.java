package com.norvazo.app.pdemo;
