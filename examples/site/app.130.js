document.title = "build 130";
